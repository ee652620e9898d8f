/*
 * Hosts the settings screen: the activity enables the up button and places SettingsFragment as its
 * whole content, and the fragment inflates the preferences XML, then drops the develop_options
 * entry from it.
 */
package house.connect.wifi.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import house.connect.wifi.R;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true); // enable the up button for navigation
            ab.setHomeButtonEnabled(true);
        }

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the parent activity through NavUtils and consumes the event; any other item
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested so the framework can recreate the fragment without an instance of the outer
     * activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // remove development option
            addPreferencesFromResource(R.xml.preferences);
            // Removal has to follow addPreferencesFromResource, because findPreference only
            // searches the hierarchy that call inflated.
            PreferenceScreen prefScreen = getPreferenceScreen();
            Preference preference = findPreference("develop_options");
            prefScreen.removePreference(preference);
        }
    }
}
