// Stand-in for the support library's NavUtils (shrunk name android.support.v4.b.aa): it hands on
// to the parent activity that the manifest names.
package android.support.v4.b;

import android.app.Activity;
import android.content.Intent;

public final class aa {
    /** navigateUpFromSameTask */
    public static void a(Activity activity) {
        Intent up = activity.getParentActivityIntent();
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(up);
        activity.finish();
    }
}
