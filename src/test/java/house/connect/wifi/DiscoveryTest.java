/*
 * Tests the discovery clients for mDNS, SSDP/UPnP, reverse DNS and NBNS by sending hand-built
 * wire-format replies from local sockets and an HTTP server. Each test polls the client's result
 * maps, then passes the results to Device.enrich to check the derived type, name and vendor. The
 * name, record, response and txt helpers build DNS structures byte by byte, and await polls for an
 * outcome. The tests bind fixed ports 5353, 1900, 53 and 137 and the lab0 interface, so those
 * ports must be free when they run.
 */
package house.connect.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import house.connect.wifi.bluetooth.NbnsScanner;
import house.connect.wifi.device.DeviceType;
import house.connect.wifi.dns.MdnsClient;
import house.connect.wifi.dns.ServiceRecord;
import house.connect.wifi.upnp.UpnpDevice;
import house.connect.wifi.upnp.UpnpDiscovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the discovery protocols against responders on loopback and the lab interface */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
  /**
   * Responders bind here, and it is also the address the asserts expect the clients to report.
   */
  private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

  /**
   * Encodes a dotted name as DNS labels: each label is preceded by its length byte and the whole
   * name ends with a zero byte, so "x.local" becomes 1 'x' 5 'local' 0, nine bytes in all.
   */
  static byte[] name(String name) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String label : name.split("\\.")) {
      out.write(label.length());
      out.writeBytes(label.getBytes());
    }
    out.write(0);
    return out.toByteArray();
  }

  /**
   * Builds one resource record: the name, type, class 1, TTL 120, a two-byte rdata length, then
   * the data parts joined. The 10 extra bytes are those four fixed fields (2+2+4+2).
   */
  static byte[] record(byte[] name, int type, byte[]... data) {
    ByteArrayOutputStream rdata = new ByteArrayOutputStream();
    for (byte[] d : data) {
      rdata.writeBytes(d);
    }
    return ByteBuffer.allocate(name.length + 10 + rdata.size()).put(name).putShort((short) type)
        .putShort((short) 1).putInt(120).putShort((short) rdata.size()).put(rdata.toByteArray()).array();
  }

  /** an mDNS response holding the given answer records */
  static byte[] response(byte[]... records) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Twelve-byte header with flag byte 0x84 (response, authoritative) and the answer count in
    // byte 7, the low byte of ANCOUNT, so a packet holds at most 255 records.
    out.writeBytes(new byte[] {0, 0, (byte) 0x84, 0, 0, 0, 0, (byte) records.length, 0, 0, 0, 0});
    for (byte[] r : records) {
      out.writeBytes(r);
    }
    return out.toByteArray();
  }

  /**
   * One length-prefixed TXT string, so "ty=Laser" becomes the byte 8 followed by eight characters.
   */
  static byte[] txt(String entry) {
    return ByteBuffer.allocate(entry.length() + 1).put((byte) entry.length()).put(entry.getBytes()).array();
  }

  /**
   * Polls up to 100 times, 100 ms apart (about ten seconds), then asserts once more so a condition
   * that never turns true fails the test.
   */
  static void await(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 100 && !done.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(done.call());
  }

  static void send(DatagramSocket socket, byte[] data, InetSocketAddress to) throws IOException {
    socket.send(new DatagramPacket(data, data.length, to));
  }

  @Test
  public void mdnsServicesNameAndTypeTheirDevices() throws Exception {
    AtomicReference<Throwable> uncaught = new AtomicReference<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Captures exceptions that escape the client's background threads; the previous handler is put
    // back in the finally block.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
    // Holding 5353 here leaves the first client without its port.
    try (DatagramSocket taken = new DatagramSocket(5353)) {
      MdnsClient portless = new MdnsClient(NetworkInterface.getByName("lab0"));
      Thread.sleep(200);  // time for a receive thread to run into the missing socket
      portless.stop();  // a client without its port stops
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    // Null means no client thread died with an uncaught exception while the port was taken.
    assertEquals(null, uncaught.get());
    MdnsClient mdns = new MdnsClient(NetworkInterface.getByName("lab0"));
    InetSocketAddress to = new InetSocketAddress(LOCAL, 5353);
    try (DatagramSocket socket = new DatagramSocket()) {
      // A byte with the top two bits set (0xc0) starts a compression pointer, and offset 12 is
      // where this record's own name begins, right after the header.
      byte[] loop = {(byte) 0xc0, 12};  // a name that points at itself
      // Points at offset 255, beyond the end of this short packet.
      byte[] outside = {(byte) 0xc0, (byte) 0xff};
      send(socket, response(record(loop, 33, new byte[6], name("x.local"))), to);
      send(socket, response(record(outside, 16, txt("a=b"))), to);
      send(socket, response(record(name("bad.local"), 33, new byte[6], name("x.local"))), to);
      // SRV rdata {0,0,0,0,2,119} is priority 0, weight 0, port 2*256+119 = 631.
      send(socket, response(
          record(name("printer.local"), 1, LOCAL.getAddress()),
          record(name("Office._ipp._tcp.local"), 33, new byte[] {0, 0, 0, 0, 2, 119}, name("printer.local")),
          record(name("Office._ipp._tcp.local"), 16, txt("ty=Laser")),
          record(name("Den._ipp._tcp.local"), 16, txt("ty=Inkjet")),  // a TXT before its SRV
          record(name("Den._ipp._tcp.local"), 33, new byte[] {0, 0, 0, 0, 2, 119}, name("printer.local")),
          // the last record ends past byte 1024
          record(name("Bob's MacBook._device-info._tcp.local"), 16, txt("model=MacBookPro18,1"),
              txt("a=" + "x".repeat(250)), txt("b=" + "x".repeat(250)), txt("c=" + "x".repeat(250)))), to);
      // Exactly three services are expected: Office, Den and Bob's MacBook. The A record and the
      // three earlier packets must add no entries.
      await(() -> mdns.getServices().size() == 3);
    } finally {
      mdns.stop();
    }
    ServiceRecord printer = mdns.getServices().get("Office._ipp._tcp.local");
    // 631 comes from the SRV port bytes, and the address comes from the A record for
    // printer.local, which the SRV names as its target.
    assertEquals(631, printer.port);
    assertEquals(LOCAL, printer.ipv4Address);
    assertEquals("Laser", printer.txt.get("ty"));
    // Den's TXT arrived before its SRV, yet its entries still end up on the service.
    assertEquals("Inkjet", mdns.getServices().get("Den._ipp._tcp.local").txt.get("ty"));

    Device device = new Device("127.0.0.1", "b8:27:eb:00:00:01", DeviceType.GENERIC, false, false);
    device.mdnsServices.add(printer);
    // The name the device gets is the instance label in front of the service type.
    device.enrich();
    assertEquals(DeviceType.PRINTER, device.deviceType);
    assertEquals("Office", device.name);
    Device laptop = new Device("127.0.0.1", "00:03:93:00:00:01", DeviceType.GENERIC, false, false);
    laptop.mdnsServices.add(mdns.getServices().get("Bob's MacBook._device-info._tcp.local"));
    laptop.enrich();
    assertEquals(DeviceType.MACBOOK, laptop.deviceType);
    assertEquals("Bob's MacBook", laptop.name);
  }

  private static void respond(HttpExchange exchange, String body) throws IOException {
    // Reads the request body before replying. The content length uses the character count, which
    // matches the byte count only because these bodies are ASCII.
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(200, body.length());
    exchange.getResponseBody().write(body.getBytes());
    exchange.close();
  }

  @Test
  public void upnpDescriptionsAreFiledAndTheExternalIpIsAsked() throws Exception {
    // A one-element array lets the handler lambda store the header it sees.
    String[] soapAction = new String[1];
    // Port 0 picks any free port; the test reads it back with getAddress when it builds the
    // location header.
    HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
    // The description nests a WANDevice under the gateway, and inside that a device with no
    // deviceType and a connection device whose first service has no serviceType. The client must
    // pick the WANIPConnection control URL and resolve it against the description URL.
    http.createContext("/desc.xml", exchange -> respond(exchange, "<?xml version=\"1.0\"?>\n"
        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<specVersion><major>1</major></specVersion>\n"
        + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>\n"
        + "  <friendlyName>Lab Router</friendlyName><manufacturer>Lab Networks</manufacturer>\n"
        + "  <deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>\n"
        + "    <friendlyName>WAN</friendlyName>\n"
        + "    <deviceList><device><modelName>no deviceType</modelName></device>\n"
        + "    <device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>\n"
        + "      <serviceList><service><controlURL>ctl/Other</controlURL></service>\n"
        + "        <service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>\n"
        + "        <controlURL>ctl/IPConn</controlURL></service></serviceList>\n"
        + "    </device></deviceList></device></deviceList>\n</device>\n</root>\n"));
    http.createContext("/ctl/IPConn", exchange -> {
      soapAction[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
      respond(exchange, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
          + "<s:Body><u:GetExternalIPAddressResponse xmlns:u=\"urn:schemas-upnp-org:service:WANIPConnection:1\">"
          + "<NewExternalIPAddress>203.0.113.7</NewExternalIPAddress></u:GetExternalIPAddressResponse>"
          + "</s:Body></s:Envelope>");
    });
    http.start();
    UpnpDiscovery upnp = new UpnpDiscovery();
    // The multicast socket on 1900 captures the client's M-SEARCH; the reply socket answers from
    // loopback.
    try (MulticastSocket ssdp = new MulticastSocket(1900); DatagramSocket reply = new DatagramSocket(0, LOCAL)) {
      ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 0), NetworkInterface.getByName("lab0"));
      ssdp.setSoTimeout(5000);
      upnp.search(null);
      DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
      ssdp.receive(search);
      assertTrue(new String(search.getData(), 0, search.getLength()).contains("ST: ssdp:all"));
      // header names in any case
      send(reply, ("HTTP/1.1 200 OK\r\nlocation: http://127.0.0.1:" + http.getAddress().getPort()
          + "/desc.xml\r\nSt: upnp:rootdevice\r\n\r\n").getBytes(), (InetSocketAddress) search.getSocketAddress());
      // Waits for both the SOAP reply and the device filing, because the two happen separately.
      await(() -> upnp.externalIp != null && upnp.getDevices().containsKey("127.0.0.1"));
    } finally {
      upnp.close();
      http.stop(0);
    }
    assertEquals("203.0.113.7", upnp.externalIp);
    // The SOAPAction value is quoted and joins the service type and the action with '#'.
    assertEquals("\"urn:schemas-upnp-org:service:WANIPConnection:1#GetExternalIPAddress\"", soapAction[0]);
    // nested devices are filed with their parent, those without a type too
    Set<UpnpDevice> devices = upnp.getDevices().get("127.0.0.1");
    // Four devices: the gateway, the WAN device, the typeless device and the connection device.
    assertEquals(4, devices.size());

    Device router = new Device("127.0.0.1", "b8:27:eb:00:00:01", DeviceType.GENERIC, false, false);
    router.wanServices = devices;
    // ROUTER, name and vendor are taken from the root device's type, friendlyName and
    // manufacturer.
    router.enrich();
    assertEquals(DeviceType.ROUTER, router.deviceType);
    assertEquals("Lab Router", router.name);
    assertEquals("Lab Networks", router.vendor);
  }

  @Test
  public void reverseDnsNamesTheAddressFromTheMatchingReply() throws Exception {
    try (DatagramSocket dns = new DatagramSocket(53, LOCAL)) {
      ReverseDnsResolver resolver = new ReverseDnsResolver("127.0.0.1");
      resolver.lookup("198.51.100.20");
      DatagramPacket query = new DatagramPacket(new byte[512], 512);
      dns.receive(query);
      // The question section starts right after the 12-byte header.
      byte[] question = Arrays.copyOfRange(query.getData(), 12, query.getLength());
      byte[] arpa = name("20.100.51.198.in-addr.arpa");
      assertArrayEquals(arpa, Arrays.copyOf(question, arpa.length));
      for (String host : new String[] {"evil.lab", "pi.lab"}) {
        // Echoes the query's header and question, then adds a PTR record (type 12) whose name is a
        // pointer to the question name at offset 12.
        ByteBuffer answer = ByteBuffer.allocate(512).put(query.getData(), 0, 12).put(question)
            .put(record(new byte[] {(byte) 0xc0, 12}, 12, name(host)));
        // Offset 6 is ANCOUNT.
        answer.putShort(6, (short) 1);  // one answer
        if (host.startsWith("evil")) {
          // Changes the first byte of the query id. This reply is sent first, so the resolver must
          // ignore it and keep waiting for the matching one.
          answer.put(0, (byte) (query.getData()[0] + 1));  // another query's id
        }
        send(dns, Arrays.copyOf(answer.array(), answer.position()), (InetSocketAddress) query.getSocketAddress());
      }
      await(() -> resolver.getHostnames().containsKey("198.51.100.20"));
      // Only the first label of pi.lab is kept.
      assertEquals("pi", resolver.getHostnames().get("198.51.100.20"));
      // a lookup that gets no reply frees its port
      resolver.lookup("198.51.100.30");
      dns.receive(query);
      // After six seconds with no reply, binding the resolver's source port must succeed, which
      // fails with an exception if the port is still held.
      Thread.sleep(6000);
      new DatagramSocket(query.getPort()).close();
    }
  }

  @Test
  public void netbiosNamesAreReadOnlyWithSmbOn() throws Exception {
    try (DatagramSocket nbns = new DatagramSocket(137, LOCAL)) {
      Thread responder = new Thread(() -> {
        try {
          // Answers two queries, one from each scanner.
          for (int i = 0; i < 2; i++) {
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            nbns.receive(query);
            byte[] q = query.getData();
            // A query is the 12-byte header, a 34-byte encoded name (length byte, 32 characters,
            // zero byte), then the type, whose low byte at 12+34+1 must be 0x21.
            assertEquals(0x21, q[12 + 34 + 1]);  // NBSTAT
            // The reply copies the query id and uses flags 0x8400 with one answer. Its rdata
            // length 37 is one count byte plus two 18-byte names (15 padded characters, a suffix
            // byte, two flag bytes). WORKGROUP has the group bit 0x8000 set, and the scanner must
            // report the unique name LABPI instead.
            ByteBuffer reply = ByteBuffer.allocate(512).put(q, 0, 2).putShort((short) 0x8400)
                .putShort((short) 0).putShort((short) 1).putInt(0).put(q, 12, 34)
                .putShort((short) 0x21).putShort((short) 1).putInt(0).putShort((short) 37).put((byte) 2)
                .put(String.format("%-15s", "WORKGROUP").getBytes()).put((byte) 0).putShort((short) 0x8400)
                .put(String.format("%-15s", "LABPI").getBytes()).put((byte) 0).putShort((short) 0x0400);
            send(nbns, Arrays.copyOf(reply.array(), reply.position()), (InetSocketAddress) query.getSocketAddress());
          }
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      });
      responder.start();
      NbnsScanner on = new NbnsScanner(true);
      NbnsScanner off = new NbnsScanner(false);
      on.sendQuery(LOCAL);
      await(() -> on.getResponses().containsKey("127.0.0.1"));
      assertEquals("LABPI", on.getResponses().get("127.0.0.1").name);
      // The scanner built with false still receives a reply; join waits for that reply to be sent
      // and the sleep gives it time to be handled before the map is checked.
      off.sendQuery(LOCAL);
      responder.join(5000);
      Thread.sleep(300);
      assertTrue(off.getResponses().isEmpty());
      on.stop();
      off.stop();
    }
  }
}
