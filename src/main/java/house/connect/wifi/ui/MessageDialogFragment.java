/*
 * Shows a plain alert with a caller-supplied message and one acknowledgement button. The caller
 * must attach an arguments Bundle holding the text under the key "dialog message".
 */
package house.connect.wifi.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class MessageDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle saved)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// getArguments returns null when no Bundle was set, which throws here. A Bundle without
		// the key gives a dialog with no message.
		builder.setMessage(this.getArguments().getString("dialog message"));
		// With a null listener, the button only dismisses the dialog.
		builder.setPositiveButton(house.connect.wifi.R.string.ok_got_it, null);
		return builder.create();
	}
}
