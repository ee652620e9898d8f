package house.connect.wifi.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.k;

public class MessageDialogFragment extends k{
	@Override
	public Dialog c(Bundle saved)
	{
		android.support.v7.app.d.a builder = new android.support.v7.app.d.a(this.i());

		// The key string must match, spaces included, the key used wherever the message is stored.
		builder.b(this.g().getString("dialog message"));
		builder.a(house.connect.wifi.R.string.ok_got_it, null);
		return builder.b();
	}
}
