/*
 * Shows a popup whose title and message come from the starting intent, restyles it according to an
 * integer "requestCode" extra, and reports which of its three controls was tapped as result code
 * 302, 301 or 300 before closing.
 */
package kh.ipay.mobile.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kh.ipay.mobile.R;

public class ActPopupTwoOption extends ActCommon {
    ImageView popupImage;
    TextView  titleView, messageView;
    ImageView closeIcon;
    Button    registerButton, callButton;
    /**
     * Read from the "requestCode" extra; a missing extra gives 0.
     */
    int       requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_popup_two_option);
        closeIcon = findViewById(R.id.ivPopupClose);
        popupImage = findViewById(R.id.ivImage);
        titleView = findViewById(R.id.tvErrorHeader);
        messageView = findViewById(R.id.tvError);
        registerButton = findViewById(R.id.btnRegisterTryMe);
        callButton = findViewById(R.id.btnSignInTryMe);
        titleView.setText(getIntent().getStringExtra("title"));
        messageView.setText(getIntent().getStringExtra("message"));
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // Only 7 and 8 change the styling. Any other value, including the default 0, keeps the
        // image, colours and button texts set by the layout.
        if (requestCode == 7) {
            popupImage.setImageDrawable(getDrawable(R.drawable.infopopup));
            titleView.setTextColor(getResources().getColor(R.color.popup_title_color));
            callButton.setBackground(getDrawable(R.drawable.white_bg_blue_border));
            registerButton.setText(getString(R.string.register));
            registerButton.setBackground(getDrawable(R.drawable.registerpopup));
        } else if (requestCode == 8) {
            // Value 8 relabels the buttons: the call button gets the call string and the register
            // button gets the cancel string, yet tapping the register button still returns 302.
            popupImage.setImageDrawable(getDrawable(R.drawable.ico_contact));
            titleView.setTextColor(getResources().getColor(R.color.btn_dark_blue));
            callButton.setText(getString(R.string.call));
            callButton.setBackground(getDrawable(R.drawable.whit_bg_darkblue_border));
            registerButton.setText(getString(R.string.cancel));
            registerButton.setBackground(getDrawable(R.drawable.btn_dark_blue));
        }
        // Each of the three listeners sets an empty result intent with its own code and finishes,
        // so one tap returns one code: 302 here, 301 for the call button and 300 for the close
        // icon.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(302, intent);
                finish();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(301, intent);
                finish();
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(300, intent);
                finish();
            }
        });
    }
}
