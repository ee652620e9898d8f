/*
 * Runs a real scan through MainActivity under Robolectric against the lab network, then checks the
 * listed hosts and vendors, a device's parcel round trip and the saved history entry. A second
 * test calls the private ARP parser through reflection on a crafted table.
 */
package house.connect.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import house.connect.wifi.ui.HistoryActivity;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  @Test
  public void scanListsTheLabHostsWithVendorsAndSavesTheScan() throws Exception {
    // Must come before the activity is built, because onCreate without a network_id starts
    // scanning at once.
    Phone.joinLab();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Phone.awaitScan(activity);

    ListView list = (ListView) activity.findViewById(R.id.device_list);
    Map<String, String> vendors = new HashMap<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Device d = (Device) list.getAdapter().getItem(i);
      vendors.put(d.ipAddress, d.vendor);
      // isRouter must be true exactly for the gateway's address.
      assertEquals(d.ipAddress.equals("198.51.100.1"), d.isRouter);  // the gateway is the router
    }
    // only the lab's live hosts: no incomplete ARP entries, none of another interface's subnet
    Map<String, String> expected = new HashMap<>();
    // Vendors come from the OUI table, one per live host.
    expected.put("198.51.100.1", "Netgear");
    expected.put("198.51.100.20", "Raspberry Pi Foundation");
    expected.put("198.51.100.30", "Synology");
    assertEquals(expected, vendors);
    // a device goes through a parcel and back
    Device first = (Device) list.getAdapter().getItem(0);
    // writeParcelable stores the class name, so reading it back needs a class loader that can find
    // Device.
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(first, 0);
    parcel.setDataPosition(0);
    Device read = parcel.readParcelable(Device.class.getClassLoader());
    assertEquals(first.ipAddress, read.ipAddress);

    // the scan is saved: the history lists it
    HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    // HistoryActivity reads the file saved at SCAN_DONE; row 0 shows its SSID and device count.
    ListView saved = (ListView) history.findViewById(R.id.history_list);
    View row = saved.getAdapter().getView(0, null, saved);
    assertEquals("lab", ((TextView) row.findViewById(R.id.history_ssid)).getText().toString());
    assertEquals("3 devices", ((TextView) row.findViewById(R.id.history_device_num)).getText().toString());
  }

  @Test
  public void arpTableKeepsCompleteEntriesOfTheSubnetOnly() throws Exception {
    // Rows: a complete entry (flags 0x2), an incomplete one (0x0 with a zero MAC), a host on
    // another interface's subnet, and a line too short to split; only the first may survive.
    String arp = "IP address       HW type     Flags       HW address            Mask     Device\n"
        + "198.51.100.20    0x1         0x2         b8:27:eb:1a:b0:20     *        lab0\n"
        + "198.51.100.40    0x1         0x0         00:00:00:00:00:00     *        lab0\n"
        + "203.0.113.9      0x1         0x2         00:11:32:00:00:09     *        eth9\n"
        + "short line\n";
    Path file = Files.createTempFile("arp", "");
    Files.write(file, arp.getBytes());
    // Picks lab0's IPv4 address, recognised by its 4-byte address.
    InterfaceAddress lab = NetworkInterface.getByName("lab0").getInterfaceAddresses().stream()
        .filter(a -> a.getAddress().getAddress().length == 4).findFirst().get();
    // The parameter types must match the private static method exactly, or getDeclaredMethod
    // throws.
    Method parse = HostDiscovery.class.getDeclaredMethod("parseArpTable", FileInputStream.class,
        Map.class, Map.class, InterfaceAddress.class);
    parse.setAccessible(true);
    Map<String, String> byIp = new HashMap<>();
    Map<String, String> byMac = new HashMap<>();
    // The receiver is null because the method is static.
    parse.invoke(null, new FileInputStream(file.toFile()), byIp, byMac, lab);
    assertEquals(Map.of("198.51.100.20", "b8:27:eb:1a:b0:20"), byIp);
    assertEquals(Map.of("b8:27:eb:1a:b0:20", "198.51.100.20"), byMac);
    assertTrue(file.toFile().delete());
  }
}
