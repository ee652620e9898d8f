// Stand-in for the support library's DialogFragment (shrunk name android.support.v4.b.k): it hands
// on to android.app.DialogFragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class k extends DialogFragment {
    /** onCreateDialog, under the name subclasses override */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** getActivity */
    public final Activity i() {
        return getActivity();
    }

    /** getArguments */
    public final Bundle g() {
        return getArguments();
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** show */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
