/*
 * Shows one informational image chosen by the launching intent's extras, and closes when the close
 * icon is tapped; the image is picked once in onCreate.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActInfo extends ActCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_info);

        ImageView closeButton  = findViewById(R.id.ivClose);
        ImageView imageview   = findViewById(R.id.ivImage);

        // An "id" extra takes precedence over "nic" when both are present; with neither key the
        // image view keeps whatever the layout supplies.
        if ( getIntent().getExtras().containsKey("id") ) {
            Drawable kyc = getDrawable(R.drawable.kyc_popup) ;
            imageview.setImageDrawable(kyc);

        } else if ( getIntent().getExtras().containsKey("nic") ) {
            Drawable nic = getDrawable(R.drawable.cambodia_nic) ;
            imageview.setImageDrawable(nic);

        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });



    }
}
