/*
 * Shows details of one Wi-Fi connection passed in as a ScanInfo parcelable under the networkDetail
 * extra. onCreate fills the layout from it: an estimated distance to the access point, band and
 * channel, gateway and DNS, and the WAN IP, security and external IP rows, each of those last
 * three hidden when its value is null or empty. The info buttons route to moreInfo, which picks an
 * explanatory string by button id and shows it in a MessageDialogFragment. Without the extra, the
 * layout stays as inflated.
 */
package house.connect.wifi.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import house.connect.wifi.R;
import house.connect.wifi.ScanInfo;

import java.util.Locale;

public class NetworkDetailActivity extends AppCompatActivity {
    // free-space path loss estimate from frequency (MHz) and signal level (dBm)
    private static double estimateDistance(int freq, int signalLevel) {
        double exp = (27.55 - (20 * Math.log10(freq)) + Math.abs(signalLevel)) / 20.0;
        return Math.pow(10.0, exp);
    }

    /**
     * Chooses the dialog text from the id of the clicked view; an id that matches no case keeps
     * dialogMessage at its starting value.
     */
    public void moreInfo(View v) {
        DialogFragment dialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        String dialogMessage = "";

        switch (v.getId())
        {
            case (R.id.button_external_ip_info) :
                dialogMessage = getApplicationContext().getString(R.string.message_external_ip);
                break;
            case (R.id.button_dns) :
                dialogMessage = getApplicationContext().getString(R.string.message_dns_info);
                break;
            case (R.id.button_wifi_channel_info) :
                dialogMessage = getApplicationContext().getString(R.string.message_frequency);
                break;
            case (R.id.button_wan_ip_info) :
                dialogMessage = getApplicationContext().getString(R.string.message_wan_ip);
                break;
            case (R.id.button_ap_distance_info) :
                dialogMessage = getApplicationContext().getString(R.string.message_distance);
                break;
            case (R.id.button_gateway) :
                dialogMessage = getApplicationContext().getString(R.string.message_gateway);
                break;
            case (R.id.button_port_forwarding) :
                dialogMessage = getApplicationContext().getString(R.string.message_port_forwarding);
                break;
        }

        // The text reaches the fragment through its arguments bundle under the key "dialog
        // message", and the fragment is shown under the tag "info" in the support fragment
        // manager.
        args.putString("dialog message", dialogMessage);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(),"info");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_detail);

        ScanInfo networkDetail = getIntent().getParcelableExtra("networkDetail");
        if (networkDetail != null) {
            // The distance row is filled only on Lollipop and later; on older versions it keeps
            // its layout text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                double meters = estimateDistance(networkDetail.frequency, networkDetail.signalLevel);
                String txt = String.format(Locale.getDefault(), "%.2fm", meters);

                TextView tv = (TextView)findViewById(R.id.ap_distance);
                tv.setText(txt);
            }

            if (networkDetail.wanIp != null && !networkDetail.wanIp.isEmpty()) {
                TextView tv = (TextView) findViewById(R.id.wan_ip);
                tv.setText(networkDetail.wanIp);
            }
            else {
                View v = findViewById(R.id.wan_ip_item);
                v.setVisibility(View.GONE);
            }

            TextView channelView = (TextView) findViewById(R.id.wifi_channel);
            // The label is the band, then the channel in parentheses with no space, as in "2.4
            // GHz(6)" when frequencyToChannel returns 6.
            channelView.setText((ScanInfo.isFiveGhz(networkDetail.frequency) ? "5 GHz" : "2.4 GHz") + "(" + ScanInfo.frequencyToChannel(networkDetail.frequency) + ")");

            if (networkDetail.security != null && !networkDetail.security.isEmpty()) {
                TextView securityView = (TextView) findViewById(R.id.wifi_security);
                securityView.setText(networkDetail.security);
            }
            else {
                View v = findViewById(R.id.security_item);
                v.setVisibility(View.GONE);
            }

            if (networkDetail.externalIp != null && !networkDetail.externalIp.isEmpty()) {
                TextView externalIpView = (TextView) findViewById(R.id.external_ip);
                externalIpView.setText(networkDetail.externalIp);
            }
            else {
                View v = findViewById(R.id.ext_ip_item);
                v.setVisibility(View.GONE);
            }

            // Gateway and DNS are set without an empty check, so their rows stay visible whenever
            // an extra is present.
            TextView gatewayView = (TextView) findViewById(R.id.gateway);
            gatewayView.setText(networkDetail.gateway);

            TextView dnsView = (TextView) findViewById(R.id.dns);
            dnsView.setText(networkDetail.dns);

            // The port forwarding row gets a click listener that only shows a short toast.
            findViewById(R.id.port_forwarding_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(NetworkDetailActivity.this,
                            "feature not implemented, coming soon. " +
                                    "If you want it eagerly, " +
                                    "write a comment(good or bad) on Google Play " +
                                    "to give me some power to do it"
                            , Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
