/*
 * Shows a dialog whose body is the signal_dialog layout, plus one button that only dismisses it.
 * It reads no arguments.
 */
package house.connect.wifi.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import house.connect.wifi.R;

public class SignalDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle saved)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// The layout is inflated with a null parent, so the root's layout_ attributes are dropped
		// and the dialog lays it out with default parameters.
		builder.setView(this.getActivity().getLayoutInflater().inflate(R.layout.signal_dialog, null));
		builder.setPositiveButton(R.string.ok_got_it, null);
		return builder.create();
	}
}
