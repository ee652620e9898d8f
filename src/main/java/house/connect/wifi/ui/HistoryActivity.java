/*
 * Builds a list of saved network scans. onCreate reads every file in the app-private Networks
 * directory, sorts the files newest first, loads each through ScanResults and turns it into a
 * HistoryEntry holding the SSID, network id, active-device count and file time. Files that fail to
 * load are logged and left out. HistoryAdapter renders the entries, and a tap on a row starts
 * MainActivity with that entry's network id, so the entries list and the adapter must keep the
 * same order.
 */
package house.connect.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import house.connect.wifi.Device;
import house.connect.wifi.MainActivity;
import house.connect.wifi.R;
import house.connect.wifi.ScanResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // getDir creates the directory when it is absent, so on a first run the list simply comes
        // out empty.
        File networkDir = getDir("Networks", Context.MODE_PRIVATE);
        final ArrayList<HistoryEntry> entries = new ArrayList<>();
        File[] files = networkDir.listFiles();
        // newest first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Comparing f2 to f1 reverses the natural order: with modification times 100 and
                // 200, the file at 200 sorts first.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
        for (File file : files) {
            try {
                // Any exception from loading or reading a scan is caught below, which drops only
                // that file and keeps the rest of the list.
                ScanResults sr = ScanResults.load(file);
                int numDevices = 0;
                // Only devices flagged active are counted, so a scan of 5 devices with 2 active
                // shows 2.
                for (Device dev : sr.getDevices()) {
                    if (dev.isActive)
                        numDevices++;
                }
                // The date shown on the row is the file's modification time, not anything stored
                // inside the scan.
                HistoryEntry item = new HistoryEntry(sr.getInfo().ssid, sr.getInfo().networkId, numDevices, file.lastModified());
                entries.add(item);
            } catch (Exception e) {
                Log.d("HistoryActivity", "incompatible history file");
            }
        }

        ListView listView = (ListView) findViewById(R.id.history_list);
        listView.setAdapter(new HistoryAdapter(this, entries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes entries directly because the adapter was built over this same
                // list in the same order.
                HistoryEntry entry = entries.get(position);
                Intent intent = new Intent(HistoryActivity.this, MainActivity.class);
                intent.putExtra("network_id", entry.networkId);
                startActivity(intent);
            }
        });
    }

    private class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
        HistoryAdapter(Context context, ArrayList<HistoryEntry> items) {
            // Resource 0 is passed because getView inflates history_list_item itself instead of
            // using ArrayAdapter's default view.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryEntry item = getItem(position);
            // A recycled row is reused as is; only a fresh row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, parent, false);
            }
            if (item != null) {
                TextView ssidView = (TextView) convertView.findViewById(R.id.history_ssid);
                ssidView.setText(item.ssid);

                TextView deviceCountView = (TextView) convertView.findViewById(R.id.history_device_num);
                // The count is supplied as the format argument of the title_devices_num string
                // resource.
                deviceCountView.setText(getString(R.string.title_devices_num, item.deviceCount));

                TextView timeView = (TextView) convertView.findViewById(R.id.history_time);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(item.lastModified);

                // The pattern gives abbreviated weekday, abbreviated month, day and four-digit
                // year in the device's default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
                timeView.setText(dateFormat.format(cal.getTime()));
            }
            return convertView;
        }
    }

    /**
     * Row data captured once at load time; nothing updates it afterwards.
     */
    private class HistoryEntry {
        String ssid;
        String networkId;
        int deviceCount;
        long lastModified;

        HistoryEntry(String name, String id, int num, long lastModified) {
            this.ssid = name;
            this.networkId = id;
            this.deviceCount = num;
            this.lastModified = lastModified;
        }
    }
}
