/*
 * Runs a Wi-Fi scan or shows a saved one, depending on whether the starting intent carries a
 * "network_id" extra. scan() fills a fresh ScanInfo from WifiManager's connection and DHCP data,
 * then starts a HostDiscovery that reports through the main-thread handler. The handler moves the
 * progress bar, refreshes the device list and records the WAN address in the current ScanInfo. On
 * SCAN_DONE it stops discovery and writes a ScanResults into the private "Networks" directory,
 * under the file name that onCreate later reads back when network_id is given. Each new scan stops
 * the previous discovery before starting its own.
 */
package house.connect.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import house.connect.wifi.ui.AboutActivity;
import house.connect.wifi.ui.DeviceIcons;
import house.connect.wifi.ui.FaqActivity;
import house.connect.wifi.ui.HistoryActivity;
import house.connect.wifi.ui.NetworkDetailActivity;
import house.connect.wifi.ui.SettingActivity;
import house.connect.wifi.ui.SignalDialogFragment;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/** scans the Wi-Fi network and lists its devices; with a "network_id" extra shows a saved scan */
public class MainActivity extends AppCompatActivity {
  /**
   * Null until the first scan; each rescan replaces it, and the handler reads devices from
   * whichever discovery is current.
   */
  private HostDiscovery discovery;
  /**
   * Replaced by scan() and by a loaded file; the handler writes wanIp into the current one, which
   * is then saved and also handed to the details screen.
   */
  private ScanInfo info = new ScanInfo();
  private DeviceAdapter adapter;
  private ProgressBar progress;

  /**
   * Bound to the main looper, so messages posted from any thread run here on the UI thread, where
   * the views may be changed.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (ScanEvent.fromCode(msg.what)) {
        case INC_Progress:
          // msg.obj must be an Integer step; 800 steps fill the bar set up in scan().
          progress.incrementProgressBy((Integer) msg.obj);
          break;
        case UPDATE_DEVICE_LIST:
          showDevices(discovery.getDevices());
          break;
        case WAN_IP:
          // Kept only in memory until SCAN_DONE saves info, so a WAN address that arrives before
          // the end of the scan goes into the file.
          info.wanIp = (String) msg.obj;
          break;
        case SCAN_DONE:
          // the scheduled scan does not end by itself
          discovery.stopScan();
          progress.setVisibility(View.GONE);
          showDevices(discovery.getDevices());
          try {
            // The file is named by info.networkId, the BSSID, so a later scan of the same access
            // point overwrites the earlier file.
            new ScanResults(info, discovery.getDevices()).save(getDir("Networks", Context.MODE_PRIVATE));
          } catch (IOException e) {
            // A failed save is only logged; the list on screen stays as it is.
            Log.e("MainActivity", "scan not saved: " + e.getMessage());
          }
          break;
        default:
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    progress = (ProgressBar) findViewById(R.id.progress);
    adapter = new DeviceAdapter();
    ((ListView) findViewById(R.id.device_list)).setAdapter(adapter);
    findViewById(R.id.signal).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new SignalDialogFragment().show(getSupportFragmentManager(), "signal");
      }
    });

    // Names a file in the "Networks" directory, as written by ScanResults.save.
    String networkId = getIntent().getStringExtra("network_id");
    if (networkId == null) {
      scan();
      return;
    }
    // A saved scan never runs discovery, so the bar is hidden at once.
    progress.setVisibility(View.GONE);
    try {
      ScanResults saved = ScanResults.load(new File(getDir("Networks", Context.MODE_PRIVATE), networkId));
      // Replacing info makes the title and the details menu show the saved network rather than an
      // empty ScanInfo.
      info = saved.getInfo();
      showNetwork();
      showDevices(saved.getDevices());
    } catch (Exception e) {
      // A missing, unreadable or incompatible file leaves the list empty and the bar hidden.
      Log.e("MainActivity", "cannot open saved scan " + networkId + ": " + e.getMessage());
    }
  }

  private void scan() {
    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo connection = wifi.getConnectionInfo();
    DhcpInfo dhcp = wifi.getDhcpInfo();

    info = new ScanInfo();
    // Android returns a UTF-8 SSID wrapped in double quotes; stripping them turns "\"lab\"" into
    // "lab".
    info.ssid = connection.getSSID().replace("\"", "");
    info.networkId = connection.getBSSID();
    info.frequency = connection.getFrequency();
    info.signalLevel = connection.getRssi();
    // DhcpInfo keeps the first octet in the low byte, which is the form intToIp expects.
    info.gateway = NetUtils.intToIp(dhcp.gateway);
    info.dns = NetUtils.intToIp(dhcp.dns1);
    List<ScanResult> accessPoints = wifi.getScanResults();  // null before the first Wi-Fi scan
    // Only the access point whose BSSID matches the connection supplies the capability string; if
    // none matches, security stays null.
    for (ScanResult ap : accessPoints == null ? new ArrayList<ScanResult>() : accessPoints) {
      if (ap.BSSID != null && ap.BSSID.equals(info.networkId)) {
        info.security = ap.capabilities;
      }
    }
    showNetwork();

    // Stops the old discovery so that two scans never post to the same handler.
    if (discovery != null) {
      discovery.stopScan();
    }
    // Clears the list so that the previous network's devices don't remain while the new scan
    // starts.
    showDevices(new ArrayList<Device>());
    // HostDiscovery advances by a tenth of the host count every 16 hosts over two rounds: about
    // 800 for a /24
    progress.setMax(800);
    progress.setProgress(0);
    progress.setVisibility(View.VISIBLE);
    // Each discovery gets the shared handler, and with it the activity's progress and list.
    discovery = new HostDiscovery(this, handler);
    try {
      discovery.startScan(dhcp);
    } catch (SocketException e) {
      Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_LONG).show();
    }
  }

  private void showNetwork() {
    setTitle(info.ssid);
    ((TextView) findViewById(R.id.signal)).setText(info.ssid + "  " + info.signalLevel + " dBm");
  }

  /**
   * Replaces the adapter's whole content; ArrayAdapter redraws the list after clear and addAll.
   */
  private void showDevices(ArrayList<Device> devices) {
    adapter.clear();
    adapter.addAll(devices);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_rescan) {
      scan();
    } else if (id == R.id.action_details) {
      // The cast selects putExtra's Parcelable overload; ScanInfo is both Parcelable and
      // Serializable, so without it the call would be ambiguous.
      startActivity(new Intent(this, NetworkDetailActivity.class).putExtra("networkDetail", (Parcelable) info));
    } else if (id == R.id.action_history) {
      startActivity(new Intent(this, HistoryActivity.class));
    } else if (id == R.id.action_settings) {
      startActivity(new Intent(this, SettingActivity.class));
    } else if (id == R.id.action_faq) {
      startActivity(new Intent(this, FaqActivity.class));
    } else if (id == R.id.action_about) {
      startActivity(new Intent(this, AboutActivity.class));
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    // Ends a running scan together with the screen.
    if (discovery != null) {
      discovery.stopScan();
    }
    super.onDestroy();
  }

  /**
   * Resource 0 is passed to the base constructor because getView always inflates its own row
   * layout.
   */
  private class DeviceAdapter extends ArrayAdapter<Device> {
    DeviceAdapter() {
      super(MainActivity.this, 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // Reuses a recycled row when the list offers one, and inflates a new row only for the first
      // rows shown.
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.device_list_item, parent, false);
      }
      Device device = getItem(position);
      ((ImageView) view.findViewById(R.id.device_icon)).setImageResource(DeviceIcons.getIconRes(device.deviceType));
      ((TextView) view.findViewById(R.id.device_name)).setText(device.name);
      String detail = getString(DeviceIcons.getIconLabel(device.deviceType)) + " · " + device.ipAddress;
      if (device.vendor != null) {
        detail += " · " + device.vendor;
      }
      if (!TextUtils.isEmpty(device.hostname)) {
        detail += " · " + device.hostname;
      }
      if (device.smbInfo != null) {
        detail += " · " + device.smbInfo.name;
      }
      ((TextView) view.findViewById(R.id.device_detail)).setText(detail);
      return view;
    }
  }
}
