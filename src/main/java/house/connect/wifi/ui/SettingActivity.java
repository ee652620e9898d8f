package house.connect.wifi.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.b.aa;
import android.support.v7.app.e;
import android.view.MenuItem;

import house.connect.wifi.R;

public class SettingActivity extends e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.a ab = f();
        if (ab != null) {
            ab.a(true); // enable the up button for navigation
            ab.b(true);
        }

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow by navigating to the parent activity.
        if (item.getItemId() == android.R.id.home) {
            aa.a(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // remove development option
            addPreferencesFromResource(R.xml.preferences);
            PreferenceScreen prefScreen = getPreferenceScreen();
            Preference preference = findPreference("develop_options");
            // Removing it after loading keeps it in the XML but hides it from users; this throws
            // if no such key exists.
            prefScreen.removePreference(preference);
        }
    }
}
