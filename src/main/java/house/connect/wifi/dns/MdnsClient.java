/*
 * Discovers DNS-SD services over multicast DNS on one network interface. The constructor binds a
 * socket to port 5353, joins the IPv4 and IPv6 mDNS groups and starts a thread that passes each
 * received packet to handlePacket. queryServices asks for the list of service types, and the
 * replies drive further queries: from a type to its instances, from an instance to its SRV and TXT
 * records, and from an SRV target to its A record. Discovery therefore advances step by step as
 * answers arrive. Results collect in a map guarded by lock and are read through getServices, and
 * stop ends the thread.
 */
package house.connect.wifi.dns;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MdnsClient {

    /**
     * The IPv4 multicast address.
     */
    private static final InetSocketAddress multicastAddress = new InetSocketAddress("224.0.0.251", 5353);
    /**
     * The IPv6 multicast address. Includes the interface identifiers.
     */
    private final InetSocketAddress ipv6Address;
    /**
     * The discovered services.
     */
    private Map<String, ServiceRecord> services;
    /**
     * The discovered IPv4 addresses.
     */
    private Map<String, Inet4Address> ipv4Addresses;
    /**
     * The discovered ipv6 addresses.
     */
    private Map<String, Inet6Address> ipv6Addresses;
    /**
     * The socket.
     */
    private MulticastSocket socket;
    /**
     * The thread that listens for mdns packets.
     */
    private Thread thread;
    /**
     * Whether we're stopped.
     */
    private volatile boolean stopped = false;

    /**
     * Guards services, which the receive thread writes and getServices reads from other threads;
     * the two address maps are touched only by handlePacket on the receive thread.
     */
    private final Object lock = new Object();

    /**
     * Create and start an mDNS listener.
     *
     * @param iface The network interface to listen on
     */
    public MdnsClient(NetworkInterface iface) {
        // The %name scope suffix ties the link-local IPv6 group address to this interface.
        this.ipv6Address = new InetSocketAddress("ff02::fb%" + iface.getName(), 5353);
        this.services = new HashMap<String, ServiceRecord>();
        this.ipv4Addresses = new HashMap<String, Inet4Address>();
        this.ipv6Addresses = new HashMap<String, Inet6Address>();
        try {
            this.socket = new MulticastSocket(5353);
            // With the 100 ms timeout, receive returns regularly even without traffic, so the loop
            // rechecks stopped; the timeout exception is dropped by the outer catch.
            this.socket.setSoTimeout(100);
            this.socket.setReuseAddress(true);
            this.socket.setNetworkInterface(iface);
            this.socket.joinGroup(InetAddress.getByName("224.0.0.251"));
            // Joining both groups lets one socket on port 5353 receive IPv4 and IPv6 mDNS traffic.
            this.socket.joinGroup(InetAddress.getByName("ff02::fb"));
        } catch (Exception e) {
            Log.d("MDNS", "mdns setup error: " + e);
            // Without a socket nothing can be received, so no thread starts.
            if (socket == null) return;
        }
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One buffer is reused for every packet; it holds the 9000 bytes that an mDNS
                    // packet may have.
                    byte[] buf = new byte[9000];

                    while (!stopped) {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);

                        try {
                            socket.receive(dp);
                            try {
                                // Only the first getLength bytes belong to this packet; the rest
                                // of the shared buffer may still hold an earlier, longer one.
                                handlePacket(dp.getData(), dp.getLength(), dp.getAddress());
                            } catch (IOException ex) {
                                // A decode error drops only the rest of this packet; the loop
                                // keeps receiving.
                                Log.d("MDNS", "decode error: ");
                                ex.printStackTrace();
                            }
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                }
            });
            thread.start();
    }

    /**
     * Read a domain name (or service, type etc) from a byte stream.
     * Includes handling for DNS name compression.
     *
     * @param dis    the stream positioned at the start of the name
     * @param data   the whole packet
     * @param length the length of the packet
     * @return the domain name
     * @throws IOException
     */
    private static String readName(DataInputStream dis, byte[] data, int length) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean firstSegment = true;
        // Each pointer consumes 2 bytes, so more than length/2 pointers in a row without a label
        // means a loop; for a 100-byte packet the limit is reached at the 50th pointer.
        int cyclic = 0; // count how often we followed a pointer since the last label
        while (true) {
            // A length byte of zero ends the name, and a byte with both top bits set starts a
            // two-byte compression pointer.
            int segmentLength = dis.readUnsignedByte();
            if (segmentLength == 0) {
                break;
            } else if ((segmentLength & 0xC0) == 0xC0) {
                // name is compressed. Next byte contains the offset where
                // we find the rest of the name
                if (++cyclic * 2 >= length) {
                    throw new IOException("cyclic empty references in domain name");
                }
                // The low 6 bits of the first byte and all of the second form the offset from the
                // packet start, so bytes C0 0C point to offset 12, the first name after the
                // header.
                int targetOffset = (segmentLength & 63) << 8 | dis.readUnsignedByte();
                if (targetOffset >= length || targetOffset >= data.length) {
                    throw new IOException("name pointer outside packet");
                }
                // Only the local stream is replaced, so the caller's stream stays just past the
                // two pointer bytes, which is where the record continues.
                dis = new DataInputStream(new ByteArrayInputStream(data, targetOffset, length - targetOffset));
                continue;
            }
            byte[] segment = new byte[segmentLength];
            try {
                dis.readFully(segment);
            } catch (IOException e) {
                Log.d("MDNS", "decodeFQDN error, length should be " + segmentLength);
            }

            if (!firstSegment) {
                sb.append('.');
            }
            firstSegment = false;
            cyclic = 0;
            sb.append(new String(segment));
            // Labels only grow the name, so a name longer than the whole packet can only come from
            // pointers revisiting labels.
            if (sb.length() > length) {
                throw new IOException("cyclic non-empty references in domain name");
            }
        }
        return sb.toString();
    }


    /**
     * Reads a name stored inside record data, such as a PTR target; pointers in it still resolve
     * against the whole packet in buffer, because offsets count from the packet start.
     */
    private static String readName(byte[] data, byte[] buffer, int length) throws IOException {
        return readName(new DataInputStream(new ByteArrayInputStream(data)), buffer, length);
    }


    /**
     * Builds one query with a question per type, all for the same name and class; the name is
     * written once and later questions point back to it.
     */
    private static ByteBuffer buildQuery(String name, int clazz, int... types) {
        ByteBuffer queryBuf = ByteBuffer.allocate(512);

        // write header
        queryBuf.putInt(0);
        // The 12-byte header has ID and flags zero, a question count of types.length and no
        // answer, authority or additional records.
        queryBuf.putShort((short) types.length);
        queryBuf.putShort((short) 0);
        queryBuf.putShort((short) 0);
        queryBuf.putShort((short) 0);

        int offset = -1;
        for (int type : types) {
            // The first name starts right after the header at offset 12, so for types 33 and 16
            // the TXT question's name is just the bytes C0 0C.
            if (offset == -1) {
                // remember where the name was written
                offset = queryBuf.position();
                // write name
                writeName(name, queryBuf);
            } else {
                // write offset with 2 msb set
                queryBuf.put((byte) (offset >> 8 | 0xC0));
                queryBuf.put((byte) (offset & 0xFF));
            }

            queryBuf.putShort((short) type);  // qtype
            queryBuf.putShort((short) clazz); // qclass
        }
        ((Buffer) queryBuf).flip();
        // The flip above sets the limit to the bytes written and the position to zero, so send
        // copies exactly the query.
        return queryBuf;
    }

    /**
     * Parse txt payload
     *
     * @param data txt buffer
     * @return map of key/value
     */
    private static HashMap<String, String> parseTxt(byte[] data) throws IOException {
        // Each TXT string is a length byte followed by that many bytes; reading stops at a zero
        // length or at the end of the data.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        HashMap<String, String> keysAndValues = new HashMap<String, String>();
        while (true) {
            int len;
            try {
                len = dis.readUnsignedByte();
            } catch (EOFException e) {
                return keysAndValues;
            }
            if (len == 0) { // end of entries
                break;
            }
            byte[] dst = new byte[len];
            dis.readFully(dst);
            String s = new String(dst);
            String key;
            String value;
            // Splits at the first '=', so "path=/a=b" gives key "path" and value "/a=b"; a string
            // without '=' maps to a null value.
            int i = s.indexOf('=');
            if (i != -1) {
                key = s.substring(0, i);
                value = s.substring(i + 1);
            } else {
                key = s;
                value = null;
            }
            // When a key repeats, its first value is kept.
            if (!keysAndValues.containsKey(key)){
                keysAndValues.put(key, value);
            }
        }
        return keysAndValues;
    }

    /**
     * Write a domain name (or service, type etc) to a byte buffer.
     */
    private static void writeName(String name, ByteBuffer buf) {
        // Splits only at dots not preceded by a backslash, so an escaped dot stays inside its
        // label; each label is written as a length byte and its bytes in the default charset, and
        // a zero byte ends the name.
        for (String segment : name.split("(?<!\\\\)\\.")) {
            buf.put((byte) segment.getBytes().length);
            buf.put(segment.getBytes());
        }
        buf.put((byte) 0);
    }


    /**
     * Send data
     *
     * @param buf data
     */
    private void send(ByteBuffer buf) {
        // Consumes the buffer's remaining bytes, so each buffer can be sent only once.
        byte[] data = new byte[buf.remaining()];
        buf.get(data);

        try {
            // Every query goes to both the IPv4 and IPv6 groups; a failed send is only logged.
            socket.send(new DatagramPacket(data, data.length, multicastAddress));
            socket.send(new DatagramPacket(data, data.length, ipv6Address));
        } catch (IOException e) {
            Log.d("MDNS", "send failed: " + e.getMessage());
        }
    }

    /**
     * Decodes one mDNS packet. Questions are skipped, and answer, authority and additional records
     * are handled alike. Each record updates the address maps or services, and some trigger
     * follow-up queries.
     */
    private void handlePacket(byte[] buf, int len, InetAddress source) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
        // ignore transaction id and flags
        dis.readShort();
        dis.readShort();

        int qdCount = dis.readUnsignedShort();
        int anCount = dis.readUnsignedShort();
        int auCount = dis.readUnsignedShort();
        int adCount = dis.readUnsignedShort();
        // Question names are read only to move the stream past them.
        for (int i = 0; i < qdCount; i++) {
            readName(dis, buf, len);
            dis.readShort(); // qType
            dis.readShort(); // qClass
        }
        for (int i = 0; i < anCount + auCount + adCount; i++) {
            String qName = readName(dis, buf, len);
            short qType = dis.readShort(); // qType
            dis.readShort(); // qClass
            int ttl;
            try {
                ttl = dis.readInt();
            } catch (EOFException e) {
                Log.d("MDNS", "EOF: " + source.toString() + "type: " + qType);
                ttl = 0;
            }
            // record data
            byte[] dst = new byte[dis.readUnsignedShort()];
            dis.readFully(dst);
            switch (qType) {
                case 1: { // type A
                    if (dst.length != 4) {
                        throw new IOException("expected 4 bytes for IPv4 addr");
                    }
                    Inet4Address addr = (Inet4Address) Inet4Address.getByAddress(dst);
                    // A later A record for the same host name replaces the earlier address.
                    this.ipv4Addresses.put(qName, addr);

                }
                break;
                case 12: { // type PTR
                    String name = readName(dst, buf, len);

                    Log.d("MDNS", "PTR: " + name + " from " + source.getHostAddress());

                    // 'name' now contains a service type.
                    if (qName.equals("_services._dns-sd._udp.local")) {
                        send(buildQuery(name, 1, 12));
                        break;
                    }
                    boolean known = false;
                    // Otherwise name is an instance of type qName; an instance not yet in services
                    // is resolved with one query asking for both SRV and TXT.
                    if (name.endsWith(qName)) {
                        synchronized (lock) {
                            ServiceRecord rec = services.get(name);
                            if (rec != null) {
                                known = true;
                            }
                        }
                        if (!known) {
                            Log.d("MDNS", "resolve " + name);
                            send(buildQuery(name, 1, 33, 16));
                        }
                    }
                }
                break;
                case 13: {
                    Log.d("MDNS", "got HINFO" + qName);
                }
                break;
                case 16: { // type TXT
                    try {
                        HashMap<String, String> keysValues = parseTxt(dst);
                        // A _device-info record always replaces any service stored under its name.
                        // setAddress has already stored an IPv4 sender, so the loop below runs
                        // only for packets from IPv6 and borrows the IPv4 address of a service
                        // with the same instance name.
                        if (qName.contains("_device-info._tcp")) {
                            ServiceRecord rec = new ServiceRecord(qName);
                            rec.setAddress(source);
                            rec.target = "";
                            // map text record to service with same name (if not already received a service record)
                            if (rec.ipv4Address == null) {
                                synchronized (lock) {
                                    for (ServiceRecord service : services.values()) {
                                        if (rec.instanceName.equals(service.instanceName)) {
                                            Log.d("MDNS", "found related service");
                                            if (service.ipv4Address != null) {
                                                rec.ipv4Address = service.ipv4Address;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            rec.txt = keysValues;
                            Log.d("MDNS", rec.toString());
                            synchronized (lock) {
                                this.services.put(qName, rec);
                            }
                        } else {
                            // Other TXT records update the text of a known service, or create a
                            // service with the text and sender address that a later SRV record
                            // fills in.
                            synchronized (lock) {
                                ServiceRecord rec = services.get(qName);
                                if (rec != null) {
                                    rec.txt = keysValues;
                                } else {
                                    rec = new ServiceRecord(qName);
                                    rec.txt = keysValues;
                                    rec.ttl = ttl;
                                    rec.setAddress(source);
                                    services.put(qName, rec);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A name with fewer than four labels makes the ServiceRecord constructor
                        // throw, and the record is dropped here.
                        Log.d("MDNS", e.getClass().toString());
                    }
                }
                break;
                case 28: { // type AAAA
                    if (dst.length != 16) {
                        throw new IOException("expected 16 bytes for IPv6 addr");
                    }
                    Inet6Address addr = (Inet6Address) Inet6Address.getByAddress(dst);
                    this.ipv6Addresses.put(qName, addr);
                }
                break;
                case 33: { // type SRV
                    try {
                        ServiceRecord rec = new ServiceRecord(qName);
                        DataInputStream rdis = new DataInputStream(new ByteArrayInputStream(dst));
                        rdis.readUnsignedShort(); // priority
                        rdis.readUnsignedShort(); // weight
                        rec.port = rdis.readUnsignedShort();
                        rec.target = readName(rdis, buf, len);
                        // Lookup if we've already received the A or AAAA records for hostname this SRV record
                        // references
                        rec.ipv4Address = this.ipv4Addresses.get(rec.target);
                        rec.ipv6Address = this.ipv6Addresses.get(rec.target);
                        rec.ttl = ttl;
                        rec.setAddress(source);
                        // An IPv4 sender has already filled ipv4Address through setAddress, so an
                        // A query for the target goes out only when both sources miss.
                        if (rec.ipv4Address == null) {
                            send(buildQuery(rec.target, 1, 1));
                        }
                        synchronized (lock) {
                            ServiceRecord existing = services.get(qName);
                            // An existing service keeps its text and takes only the SRV fields and
                            // any addresses found; otherwise the new record is stored.
                            if (existing != null) {
                                existing.target = rec.target;
                                existing.ttl = ttl;
                                existing.port = rec.port;
                                if (rec.ipv4Address != null) {
                                    existing.ipv4Address = rec.ipv4Address;
                                }
                                if (rec.ipv6Address != null) {
                                    existing.ipv6Address = rec.ipv6Address;
                                }
                                existing.setAddress(source);
                            } else {
                                services.put(qName, rec);
                            }
                        }
                        Log.d("MDNS", rec.toString());
                    } catch (IllegalArgumentException e) {
                        // Raised by the ServiceRecord constructor when qName has fewer than four
                        // labels.
                        Log.d("MDNS", "illegal packet");
                    }
                }
                break;
                default:
                    // just read over it
                    break;
            }
        }
    }

    /**
     * Returns a copy, so iterating it does not race with the receive thread.
     */
    public Map<String, ServiceRecord> getServices() {
        synchronized (lock) {
            // The copy shares the ServiceRecord objects, which the receive thread may still
            // change.
            return new HashMap<String, ServiceRecord>(this.services);
        }
    }

    /**
     * Stop, cleanup and join lingering threads.
     */
    public void stop() {
        this.stopped = true;
        if (socket == null) return;
        // Closing the socket makes a blocked receive throw; the loop then sees stopped and exits,
        // so join returns.
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Search for services.
     */
    public void queryServices() {
        try {
            // Replies arrive as PTR records under this name and are followed up in handlePacket.
            send(buildQuery("_services._dns-sd._udp.local", 1, 12));
        } catch (Exception e) {
            Log.d("MDNS", "query failed: " + e);
        }
    }

}
