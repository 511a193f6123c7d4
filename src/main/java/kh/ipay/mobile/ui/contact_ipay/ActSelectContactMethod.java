/*
 * Lets the user choose how to reach support and, when a situation code arrives in the intent,
 * explains why they were sent here. onCreate reads the situation extra, binds the message view and
 * the two option rows, attaches their click handlers and then sets the message. The mobile row
 * calls the inherited callSupport, and the email row opens the contact details form.
 */
package kh.ipay.mobile.ui.contact_ipay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActSelectContactMethod extends ActCommon {

    private TextView messageView;
    private LinearLayout mobileOption;
    private LinearLayout emailOption;
    private String situation;

    private void bindViews() {
        messageView = (TextView) findViewById(R.id.tvMsg);
        mobileOption = (LinearLayout) findViewById(R.id.lytContactByMobile);
        emailOption = (LinearLayout) findViewById(R.id.lytContactByEmail);
    }

    private void setOptionClickListeners() {
        mobileOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSupport();

            }
        });


        emailOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActSelectContactMethod.this, ActSubmitContactDetails.class);
                startActivity(intent);
            }
        });
    }

    /**
     * A blank situation hides the message. A non-blank value that matches none of the cases still
     * makes the view visible, showing whatever text it already holds from the layout.
     */
    private void showSituationMessage() {
        if (!isBlank(situation)) {
            switch (situation) {
                case "forgot_username":
                    messageView.setText(getString(R.string.forgot_username_hint));
                    break;

                case "credential_verify_limit_exceed":
                    messageView.setText(getString(R.string.credential_verification_limit_exceed));
                    break;

                case "otp_verify_limit_exceed":
                    messageView.setText(getString(R.string.otp_verification_limit_exceed_hint));
                    break;

                case "user_account_blocked":
                    messageView.setText(getString(R.string.confirm_contact_ipay_blocked));

                    break;

                case "otp_resend_limit_exceed":
                    messageView.setText(getString(R.string.otp_resend_limit_exceed));
                    break;
            }
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the left action bar icon acts, by going back; the click is reported as handled for
     * every view.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_contact_method);
        setupActionBar(getString(R.string.contact_ipay), R.drawable.back, true, 0, false);


        // Read before showSituationMessage runs, because that method picks its text from this
        // value.
        situation = getStringExtraSafe(getIntent(), "situation");

        bindViews();
        setOptionClickListeners();
        showSituationMessage();
    }
}
