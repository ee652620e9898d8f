// Stand-in for the support library's AppCompatActivity (shrunk name android.support.v7.app.e),
// which no registry here serves: it hands on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class e extends Activity {
    /** getSupportActionBar */
    public a f() {
        return getActionBar() == null ? null : new a(getActionBar());
    }

    /** getSupportFragmentManager */
    public FragmentManager e() {
        return getFragmentManager();
    }
}
