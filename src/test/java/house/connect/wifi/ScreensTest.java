/*
 * Robolectric tests that drive the app's screens (scan history, the main device list, network
 * details, settings, about and FAQ) and check what they display and which activity or dialog each
 * action opens. Every test builds its own data: network() makes a fixed ScanInfo, and the history
 * test writes saved scans into the app's private "Networks" directory. The open() helper starts an
 * activity and drains the main looper before any assertion reads a view. shows() and
 * latestDialogButton() check text in a view tree and in the most recent alert dialog.
 */
package house.connect.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import house.connect.wifi.device.DeviceType;
import house.connect.wifi.ui.AboutActivity;
import house.connect.wifi.ui.FaqActivity;
import house.connect.wifi.ui.HistoryActivity;
import house.connect.wifi.ui.NetworkDetailActivity;
import house.connect.wifi.ui.SettingActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Every field is fixed except the frequency, so the channel test can vary only the band and
   * channel. The networkId here is the value the history screen passes on as "network_id".
   */
  private static ScanInfo network(int frequency) {
    ScanInfo info = new ScanInfo();
    info.ssid = "lab";
    info.networkId = "02:1a:b0:00:00:01";
    info.frequency = frequency;
    info.signalLevel = -60;
    info.gateway = "198.51.100.1";
    info.dns = "198.51.100.53";
    info.security = "[WPA2-PSK-CCMP]";
    return info;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * setup() takes the activity through create, start and resume. Idling the main looper then runs
   * the work posted during start-up, so views are filled before the test reads them.
   */
  private static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * findViewsWithText matches views whose text contains the resource's string, ignoring case. So
   * this proves the text is present, not that it fills the whole view.
   */
  private static boolean shows(View root, int textId) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, root.getContext().getString(textId), View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  /**
   * The latest dialog must be a support AlertDialog, or the cast fails. The dialog must also still
   * be showing, so call this right after the click and the looper idle that opened it.
   */
  private static String latestDialogButton() {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
  }

  @Test
  public void historyListsSavedScansAndReopensOneWithoutScanning() throws Exception {
    // Scans saved into this directory are what HistoryActivity lists, as the count of 1 below
    // depends on.
    File dir = RuntimeEnvironment.getApplication().getDir("Networks", Context.MODE_PRIVATE);
    ArrayList<Device> devices = new ArrayList<>();
    devices.add(new Device("198.51.100.20", "b8:27:eb:1a:b0:20", DeviceType.PRINTER, false, false));
    devices.add(new Device("198.51.100.30", "00:11:32:1a:b0:30", DeviceType.GENERIC, false, false));
    // The second device is made inactive. The history row then counts only the first ("1
    // devices"), while MainActivity still lists both (2 rows).
    devices.get(1).isActive = false;
    devices.get(0).hostname = "pi.lab.home";
    new ScanResults(network(2412), devices).save(dir);
    // A file in the same directory that is not a scan must be skipped rather than break the list,
    // which is why the count stays 1.
    Files.write(new File(dir, "incompatible").toPath(), "not a scan".getBytes());

    HistoryActivity history = open(HistoryActivity.class, new Intent());
    ListView list = (ListView) history.findViewById(R.id.history_list);
    assertEquals(1, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("lab", ((TextView) row.findViewById(R.id.history_ssid)).getText().toString());
    assertEquals("1 devices", ((TextView) row.findViewById(R.id.history_device_num)).getText().toString());
    // Only checks that a time is shown; its format is not fixed here.
    assertTrue(((TextView) row.findViewById(R.id.history_time)).getText().length() > 0);

    list.performItemClick(row, 0, 0);
    Intent reopen = shadowOf(history).getNextStartedActivity();
    assertEquals("02:1a:b0:00:00:01", reopen.getStringExtra("network_id"));
    // Opening MainActivity with the history intent shows the saved devices, and the progress bar
    // stays GONE, so no new scan runs.
    MainActivity main = open(MainActivity.class, reopen);
    ListView devicesList = (ListView) main.findViewById(R.id.device_list);
    assertEquals(2, devicesList.getAdapter().getCount());
    View pi = devicesList.getAdapter().getView(0, null, devicesList);
    // The hostname set on the first device is appended to its detail line after " · ".
    assertTrue(((TextView) pi.findViewById(R.id.device_detail)).getText().toString().endsWith(" · pi.lab.home"));
    assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());

    main.findViewById(R.id.signal).performClick();  // the signal help
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("OK, got it", latestDialogButton());
    // The signal help dialog's body must contain signal_text, and its positive button must read
    // "OK, got it".
    assertTrue(shows(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), R.string.signal_text));

    // The details menu item passes the current ScanInfo as the "networkDetail" parcelable.
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_details));
    Intent details = shadowOf(main).getNextStartedActivity();
    assertEquals("lab", ((ScanInfo) details.getParcelableExtra("networkDetail")).ssid);
  }

  @Test
  public void networkDetailsShowBandChannelAndInfoDialogs() throws Exception {
    // Each pair is a frequency and its expected channel. The label uses "5 GHz" above 5000 MHz,
    // and there is no space before the bracket. For example, 2412 gives "2.4 GHz(1)", 2484 gives
    // "2.4 GHz(14)" and 5180 gives "5 GHz(36)".
    int[][] channels = {{2412, 1}, {2484, 14}, {5180, 36}};
    for (int[] channel : channels) {
      Intent intent = new Intent().putExtra("networkDetail", (Parcelable) network(channel[0]));
      NetworkDetailActivity details = open(NetworkDetailActivity.class, intent);
      assertEquals((channel[0] > 5000 ? "5 GHz" : "2.4 GHz") + "(" + channel[1] + ")", text(details, R.id.wifi_channel));
    }
    NetworkDetailActivity details = open(NetworkDetailActivity.class,
        new Intent().putExtra("networkDetail", (Parcelable) network(2412)));
    assertEquals("198.51.100.53", text(details, R.id.dns));
    assertEquals("[WPA2-PSK-CCMP]", text(details, R.id.wifi_security));
    // With this fixture, the WAN and external IP rows stay hidden.
    assertEquals(View.GONE, details.findViewById(R.id.wan_ip_item).getVisibility());
    assertEquals(View.GONE, details.findViewById(R.id.ext_ip_item).getVisibility());
    // The distance value is only checked to end in "m"; the number itself depends on how the
    // screen derives it.
    assertTrue(text(details, R.id.ap_distance).endsWith("m"));

    details.findViewById(R.id.button_dns).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("OK, got it", latestDialogButton());
    // Unlike the signal dialog, which is checked by containment, this message must equal
    // message_dns_info exactly.
    assertEquals(details.getString(R.string.message_dns_info),
        ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

    details.findViewById(R.id.port_forwarding_item).performClick();
    // Port forwarding only shows a toast, and the test checks just its prefix.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("feature not implemented"));
  }

  @Test
  public void settingsHideDeveloperOptionsAndGoUpToTheScan() {
    SettingActivity settings = open(SettingActivity.class, new Intent());
    // SettingActivity puts its PreferenceFragment in android.R.id.content, so it is looked up
    // there.
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    assertEquals("smb", fragment.findPreference("smb").getKey());
    // The "smb" preference is present, but "develop_options" must not be reachable from this
    // screen.
    assertNull(fragment.findPreference("develop_options"));

    // The home (up) item must be handled, which means it returns true.
    assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    // Robolectric's task manager drops the up intent that NavUtils hands it, so the parent is read here
    assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
  }

  @Test
  public void aboutAndFaqShowTheirTexts() {
    assertTrue(shows(open(AboutActivity.class, new Intent()).getWindow().getDecorView(), R.string.about_text));
    assertTrue(shows(open(FaqActivity.class, new Intent()).getWindow().getDecorView(), R.string.faq_text));
  }
}
