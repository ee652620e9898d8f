package house.connect.wifi.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.k;

import house.connect.wifi.R;

public class SignalDialogFragment extends k{
	@Override
	public Dialog c(Bundle saved)
	{
		android.support.v7.app.d.a builder = new android.support.v7.app.d.a(this.i());

		// With a null root, the layout_* attributes on the layout's root element are not applied.
		builder.b(this.i().getLayoutInflater().inflate(R.layout.signal_dialog, null));
		builder.a(R.string.ok_got_it, null);
		return builder.b();
	}
}
