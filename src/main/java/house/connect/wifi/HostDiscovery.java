/*
 * Finds hosts on the local network for each IPv4 address of the interface that holds the
 * DHCP-assigned address. A task on a shared single-thread scheduler sends one NbnsScanner query
 * per subnet host every 10 ms. While it runs, it rereads the kernel ARP table and turns new
 * in-subnet entries into Device objects keyed by IP, tagged with the OUI vendor and queued for
 * reverse DNS; mDNS and UPnP queries are issued along the way. After two full rounds, the mDNS,
 * UPnP, NBNS and reverse-DNS results are merged into each device, and Handler messages plus
 * getDevices() hand the results to the caller. stopScan cancels the task and stops the helpers.
 */
package house.connect.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import house.connect.wifi.bluetooth.NbnsResponse;
import house.connect.wifi.bluetooth.NbnsScanner;
import house.connect.wifi.device.DeviceType;
import house.connect.wifi.dns.MdnsClient;
import house.connect.wifi.dns.ServiceRecord;
import house.connect.wifi.upnp.UpnpDevice;
import house.connect.wifi.upnp.UpnpDiscovery;
import house.connect.wifi.vendor.VendorLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// obtains ip addresses of devices in lan using a scheduled scan
class HostDiscovery {
  /**
   * Dotted form of the DHCP gateway, set by startScan; updateDevices compares ARP IPs against it,
   * so it must not run before startScan.
   */
  private String gatewayAddress;
  private Handler handler;  // main application handler
  private Context context;

  /**
   * Guards only the read and swap of the devices reference, which the scheduler thread writes
   * while other threads call getDevices.
   */
  private final Object lock = new Object();  // devices lock

  private ArrayList<Device> devices = new ArrayList<>();
  private NbnsScanner smbScanner;
  private MdnsClient mdnsBrowser;
  private UpnpDiscovery wanProber;
  private ReverseDnsResolver reverseDns;
  private VendorLookup ouiDatabase;
  private Future<?> scanTask;
  /**
   * Static, so every instance shares one thread and all scheduled runs are serialized; that is why
   * the found and ipByMac maps used by the task need no lock.
   */
  private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

  /**
   * A vendor database failure is only logged, so a scan can still be started afterwards.
   */
  HostDiscovery(Context c, Handler h) {
    handler = h;
    context = c;
    try {
      ouiDatabase = new VendorLookup();
      ouiDatabase.initialize(c);
    } catch (Exception e) {
      Log.d("HostDiscovery", "OUI DB error: " + e.getMessage());
    }
  }

  /**
   * Skips the header line and reads rows whose whitespace-separated fields start with IP, hardware
   * type, flags and MAC. Rows with fewer than four fields, zero flags or an IP outside iface's
   * subnet are ignored. Returns only after readLine reaches end of stream, closing the buffered
   * reader.
   */
  private static void parseArpTable(final FileInputStream reader, Map<String, String> macByIp,
      Map<String, String> ipByMac, InterfaceAddress iface) {
    String line;
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader), 1024 * 4);
    boolean first = true;  // set until the header line has been skipped

    while (true) {
      try {
        while((line = bufferedReader.readLine()) != null) {
          if (first) {  // skip first line
            first = false;
            continue;
          }

          String[] parts = line.split("\\s+");
          if (parts.length < 4) {
            continue;
          }
          int flags = 0;
          String flagParam = parts[2].trim().toLowerCase();
          try {
            // Example: "0x2" loses its prefix and parses base 16 to 2, so the row is kept; "0x0"
            // or an unparsable value yields 0 and the row is skipped.
            flags = (flagParam.startsWith("0x")) ? Integer.parseInt(flagParam.substring(2), 16) : Integer.parseInt(flagParam, 10);
          } catch (NumberFormatException e) {
            flags = 0;
          }
          if (flags == 0) {
            // skip invalid entries
            continue;
          }
          String ipAddr = parts[0].trim();
          if (ipAddr.isEmpty()) {
            // defensive check, should never happen
            Log.e("HostDiscovery", "skip malformed line (IP): " + parts[0]);
            continue;
          }
          // limit scan to our subnet
          if (!NetUtils.isInSubnet(NetUtils.hostToInt(ipAddr), iface)) {
            continue;
          }
          String hwAddr = parts[3].trim();
          if (hwAddr.isEmpty()) {
            // should never happen
            Log.e("HostDiscovery", "skip malformed line (HW): " + parts[3] + ", line: " + line);
            continue;
          }

          // A repeated IP or MAC overwrites the earlier row's entry.
          ipByMac.put(hwAddr, ipAddr);
          macByIp.put(ipAddr, hwAddr);
        } // while(readline)

        bufferedReader.close();
        return;
      } catch (IOException e) {
        Log.d("HostDiscovery", e.getMessage());
      }
    }
  }

  private void setDevices(ArrayList<Device> newDevices) {
    synchronized (lock) {
      devices = newDevices;
    }
  }

  /**
   * Reads a fresh ARP snapshot and adds only IPs not yet in devices, so devices (the task's found
   * map) grows across calls and is never pruned. Publishes a new list and notifies the handler
   * only when at least one IP is new.
   */
  private void updateDevices(Map<String, Device> devices, Map<String, String> ipByMac, InterfaceAddress host) {
    Map<String, String> macByIp = new HashMap<>();
    Map<String, String> newIpByMac = new HashMap<>();

    readArpFile(macByIp, newIpByMac, host);

    // remove previously obtained
    macByIp.keySet().removeAll(devices.keySet());
    // The first removal keeps IPs not seen before; the second keeps only MACs absent from ipByMac,
    // and those are then merged into it.
    newIpByMac.keySet().removeAll(ipByMac.keySet());

    for (Map.Entry<String, String> val : newIpByMac.entrySet()) {
      ipByMac.put(val.getKey(), val.getValue());
    }

    if (macByIp.isEmpty()) {
      return;
    }

    for (Map.Entry<String, String> val : macByIp.entrySet()) {
      String addr = val.getKey();
      String mac = val.getValue();
      // Runs once per newly seen IP, since later calls drop addresses already in the map.
      reverseDns.lookup(addr);  // dns is queried by ip addr
      Device device;

      // Only the gateway's entry gets DeviceType.WIFI and true as its last constructor argument;
      // every other host is GENERIC with false.
      if (gatewayAddress.equals(addr)) {
        // TODO: this should become just another device
        device = new Device(addr, mac, DeviceType.WIFI, false, true);
      } else {
        device = new Device(addr, mac, DeviceType.GENERIC, false, false);
      }
      device.vendor = ouiDatabase.lookupVendor(mac);
      devices.put(addr, device);
    }

    // Replaces the published reference with a new list built from the map, rather than handing out
    // the live map values.
    setDevices(new ArrayList<>(devices.values()));
    handler.sendEmptyMessage(ScanEvent.UPDATE_DEVICE_LIST.code());
  }

  private static void readArpFile(Map<String, String> macByIp, Map<String, String> ipByMac, InterfaceAddress host) {
    try {
      FileInputStream reader = new FileInputStream(new File("/proc/net/arp"));
      parseArpTable(reader, macByIp, ipByMac, host);
      reader.close();
    } catch (FileNotFoundException e) {
      Log.e("HostDiscovery", "ARP file not found");
    } catch (IOException e) {
      Log.e("HostDiscovery", "ARP file error: " + e.getMessage());
    }
  }

  // lists subnet hosts so those can be scanned and mapped
  private ArrayList<InetAddress> subnetHosts(InterfaceAddress host) {
    // Example with prefix 24: hostBits is 8, netInt clears n's low 8 bits and bcastInt sets them,
    // so the loop covers 254 addresses and skips our own, returning 253. Prefix 31 or 32 leaves
    // the loop empty.
    int prefix = host.getNetworkPrefixLength();
    byte[] ip = host.getAddress().getAddress();

    int hostBits = 32 - prefix;
    int n = new BigInteger(ip).intValue();
    int bcastInt  = n | ((1 << hostBits) - 1);
    int netInt = (n >> hostBits) << hostBits;

    ArrayList<InetAddress> addr = new ArrayList<>();

    // dont need start (network address) nor end (broadcast address)
    for(int i = netInt + 1; i < bcastInt; i++) {
      if (i == n) {
        continue;
      }

      try {
        // toByteArray gives minimal two's complement; a result other than 4 bytes (a top byte of
        // 0) makes getByAddress throw, and that address is logged and skipped.
        addr.add(InetAddress.getByAddress(BigInteger.valueOf(i).toByteArray()));
      } catch (UnknownHostException e) {
        Log.e("HostDiscovery", e.getMessage());
        continue;
      }
    }

    return addr;
  }

  /**
   * Returns the current list reference under the lock, not a copy.
   */
  ArrayList<Device> getDevices() {
    synchronized (lock) {
      return devices;
    }
  }

  /**
   * Returns early without scheduling anything when the DHCP address or its interface cannot be
   * resolved; helpers are then left unset, which stopScan allows for.
   */
  void startScan(final DhcpInfo dhcp) throws SocketException {
    devices.clear();
    // for some reason dns may be on different subnet than gateway?
    gatewayAddress = NetUtils.intToIp(dhcp.gateway);
    String dnsAddress = NetUtils.intToIp(dhcp.dns1);

    if (!gatewayAddress.equals(dnsAddress)) {
      Log.d("HostDiscovery", "note: DNS server != gateway! " + dnsAddress + " " + gatewayAddress);
    }

    InetAddress localAddress = NetUtils.toInetAddress(dhcp.ipAddress);
    if (localAddress == null) {
      return;
    }
    NetworkInterface localIface = NetworkInterface.getByInetAddress(localAddress);

    if (localIface == null) {
      return;
    }

    // only IPv4 interface addresses are scanned
    for (InterfaceAddress host : localIface.getInterfaceAddresses()) {
      if (host.getAddress() instanceof Inet4Address) {
        // The helpers, reverseDns and the task are created per IPv4 address, and each assignment
        // replaces the previous one.
        final ArrayList<InetAddress> hosts = subnetHosts(host);
        final int hostCount = hosts.size();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The "smb" preference, false when unset, is passed straight into the NbnsScanner.
        boolean smb = sharedPref.getBoolean("smb", false);

        smbScanner = new NbnsScanner(smb);
        mdnsBrowser = new MdnsClient(localIface);
        wanProber = new UpnpDiscovery();

        // dns may serve different subnet than gateway in some cases
        if (!NetUtils.isInSubnet(dhcp.dns1, host)) {
          Log.d("HostDiscovery", "gateway is not in the same subnet with dns server");
          reverseDns = new ReverseDnsResolver(gatewayAddress);
        } else {
          reverseDns = new ReverseDnsResolver(dnsAddress);
        }

        // Both maps live as long as the task, carrying devices across rounds.
        final Map<String, Device> found = new HashMap<>();
        final Map<String, String> ipByMac = new HashMap<>();

        // First run is immediate; each following run starts 10 ms after the previous one finishes,
        // so a 253-host round takes at least about 2.5 s.
        scanTask = scheduler.scheduleWithFixedDelay(new Runnable() {
          int index = 0;
          int nbnsCount = 0;
          int itrCount = 0;

          @Override
          public void run() {
            try {
              if (index < 0) {
                index++;
                return;
              }

              // Exactly one query per run; hosts.get throws on an empty list, and the catch below
              // reports that as SCAN_DONE.
              smbScanner.sendQuery(hosts.get(index));
              index++;
              nbnsCount++;

              // A full pass over the hosts ends a round; counters reset and the ARP table is
              // reread.
              if (index >= hostCount) {
                itrCount++;
                Log.d("HostDiscovery", "round " + itrCount);
                index = 0;
                nbnsCount = 0;
                updateDevices(found, ipByMac, host);

                // From the second completed round on, collected results are merged and SCAN_DONE
                // is sent.
                if (itrCount >= 2) {
                  // no hosts left to scan
                  Map<String, ServiceRecord> mdnsServices = mdnsBrowser.getServices();
                  Map<String, Set<UpnpDevice>> wanServices = wanProber.getDevices();
                  Map<String, String> rdnsNames = reverseDns.getHostnames();
                  Map<String, NbnsResponse> smbNames = smbScanner.getResponses();

                  // The WAN IP is sent as its own message before the per-device merge.
                  if (wanProber.externalIp != null) {
                    Message msg = Message.obtain();
                    msg.what = ScanEvent.WAN_IP.code();
                    msg.obj = wanProber.externalIp;

                    handler.sendMessage(msg);
                  }

                  for(Device d : found.values()) {
                    // merge parsed data with collected services
                    for (ServiceRecord s : mdnsServices.values()) {
                      if (s.ipv4Address != null) {
                        // Services are matched to devices by comparing the IPv4 string form with
                        // the ARP IP string.
                        if (s.ipv4Address.getHostAddress().equals(d.ipAddress)) {
                          d.mdnsServices.add(s);
                        }
                      } else {
                        // some services may have an ipv6 address only
                        Log.d("HostDiscovery", "no ipv4 for service " + s.toString());
                      }
                    }

                    Set<UpnpDevice> wan = wanServices.get(d.ipAddress);
                    if (wan != null) {
                      d.wanServices = wan;
                    }

                    NbnsResponse smb = smbNames.get(d.ipAddress);
                    if (smb != null) {
                      d.smbInfo = smb;
                    }

                    String rdns = rdnsNames.get(d.ipAddress);
                    if (rdns != null) {
                      d.reverseDnsName = rdns;
                    }

                    // Runs after all four sources are attached, so enrich sees the merged data.
                    d.enrich();
                  } // across found devices

                  Log.d("HostDiscovery", "scheduler shutdown");
                  setDevices(new ArrayList<>(found.values()));
                  handler.sendEmptyMessage(ScanEvent.SCAN_DONE.code());
                  // Skips the progress, mDNS, UPnP and ARP checks below for this run.
                  return;
                }
              }

              // TODO: send progress updates to a dedicated thread
              if (index % 16 == 0) {
                Message msg = Message.obtain();
                msg.what = ScanEvent.INC_Progress.code();
                // The step is a tenth of the host count, e.g. 253 hosts send 25, once every 16
                // queries.
                msg.obj = hostCount / 10;
                handler.sendMessage(msg);
              }

              // After a round resets index to 0, the progress, mDNS and UPnP checks all fire on
              // that same run; in the first round the first to fire is progress at index 16.
              if (index % 50 == 0) {
                mdnsBrowser.queryServices();
              }

              if (index % 100 == 0) {
                wanProber.search(null);
              }

              // Example for 253 hosts: the ARP table is reread after query 128; at index 253 the
              // round-end branch has already reset index, so this check does not fire twice.
              if (nbnsCount >= 128 || index >= hostCount) {
                nbnsCount = 0;
                updateDevices(found, ipByMac, host);
              }
            } catch(Exception e) {
              // Catching here keeps the task scheduled, since an exception escaping run would
              // suppress later runs of a fixed-delay task.
              Log.d("HostDiscovery", "exception in scheduled run: " + e.getMessage());
              e.printStackTrace();
              handler.sendEmptyMessage(ScanEvent.SCAN_DONE.code());
            }
          }
        }, 0, 10, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Each helper is null-checked because startScan may have returned before creating it;
   * cancel(true) also interrupts a run in progress.
   */
  void stopScan() {
    if (scanTask != null) {
      scanTask.cancel(true);
    }
    if (smbScanner != null) {
      smbScanner.stop();
    }
    if (wanProber != null) {
      wanProber.close();
    }
    if (mdnsBrowser != null) {
      mdnsBrowser.stop();
    }
  }
}
