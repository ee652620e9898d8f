// Stand-in for the phone: under Robolectric it joins the Wi-Fi that stubs/lan brings up (the lab0
// interface), starts MainActivity as the launcher would, runs it until the scan is done, prints
// what the screen shows and saves a screenshot as target/phone.png. The README's start command
// runs it; with -Dsmb=true it first ticks "NetBIOS names" in Settings.
package house.connect.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import house.connect.wifi.ui.SettingActivity;

import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Fills Robolectric's WifiManager with fixed lab values, then runs MainActivity on the main looper
 * and dumps its visible text and pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  /** gives WifiManager the lab's connection: lab0's address, its router (.1) as gateway and DNS */
  public static void joinLab() throws Exception {
    InterfaceAddress lab = null;
    for (InterfaceAddress a : NetworkInterface.getByName("lab0").getInterfaceAddresses()) {
      if (a.getAddress() instanceof Inet4Address) {
        lab = a;
      }
    }
    DhcpInfo dhcp = new DhcpInfo();
    dhcp.ipAddress = NetUtils.hostToInt(lab.getAddress().getHostAddress());
    dhcp.netmask = Integer.reverseBytes(-1 << (32 - lab.getNetworkPrefixLength()));
    dhcp.gateway = (dhcp.ipAddress & dhcp.netmask) | (1 << 24);
    dhcp.dns1 = dhcp.gateway;
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("lab");
    shadowOf(info).setBSSID("02:1a:b0:00:00:01");
    shadowOf(info).setInetAddress(lab.getAddress());
    // Signal strength and frequency are fixed at -55 dBm and 2437 MHz, and the scan lists only
    // this network, whereas a real WifiManager reports what the radio measures.
    shadowOf(info).setRssi(-55);
    shadowOf(info).setFrequency(2437);
    WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    shadowOf(wifi).setDhcpInfo(dhcp);
    shadowOf(wifi).setConnectionInfo(info);
    shadowOf(wifi).setScanResults(Collections.singletonList(
        ShadowScanResult.newInstance("lab", "02:1a:b0:00:00:01", "[WPA2-PSK-CCMP][ESS]", -55, 2437)));
  }

  /** runs the main looper until the scan's progress bar is gone */
  public static void awaitScan(Activity activity) throws InterruptedException {
    View progress = activity.findViewById(R.id.progress);
    long end = System.currentTimeMillis() + 60_000;
    while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  @Test
  public void start() throws Exception {
    joinLab();
    if (Boolean.getBoolean("smb")) {
      SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
      PreferenceFragment fragment =
          (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
      ((CheckBoxPreference) fragment.findPreference("smb")).setChecked(true);
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    awaitScan(activity);
    View screen = activity.getWindow().getDecorView();
    System.out.println("---- screen ----");
    print(screen);
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/phone.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("---- screenshot: target/phone.png ----");
  }
}
