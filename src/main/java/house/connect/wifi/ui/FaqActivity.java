/*
 * Shows the FAQ screen by inflating its layout on creation, with no further setup or state.
 */
package house.connect.wifi.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import house.connect.wifi.R;

public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);
    }


}
