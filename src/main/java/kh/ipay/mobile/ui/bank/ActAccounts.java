/*
 * Runs a two-screen account flow under a three-step tab header whose step circles, connectors and
 * labels are recoloured by the styleTab methods. onCreate reads the "screen" extra to pick the
 * fragment placed in R.id.content. With no such extra it shows a BankListFragment styled by
 * styleTabThree. With "verify" it shows an AmountVerificationFragment given "cus_upid" and styled
 * by styleTabTwo. Back presses from the action bar and from the hardware key follow the same rule,
 * based on verifyFragment and its timer text. onActivityResult closes the screen or logs out
 * depending on the request and result codes.
 */
package kh.ipay.mobile.ui.bank;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.bank.account.AmountVerificationFragment;

import app.bank.account.BankListFragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import androidx.core.content.ContextCompat;

public class ActAccounts extends ActCommon {

    /** Tab step images and their connectors. */
    ImageView leftImage, centerImage, rightImage, leftRightImage,
            centerLeftImage, centerRightImage, rightLeftImage;

    /** Tab labels. */
    TextView leftText, centerText, rightText;
    public final int initialTab = 1;
    public String screenName=null;
    /**
     * When non-null, back presses read its timerText to decide between closing at once and asking
     * first; when null they always close.
     */
    public AmountVerificationFragment verifyFragment;
    /**
     * Changes tab style.
     */
    public void styleTabOne(){
        leftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        centerImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_grey));
        // Both connectors that any style gives a gradient drawable are cleared first, so each
        // style starts from no background on them.
        leftRightImage.setBackground(null);
        centerRightImage.setBackground(null);
        leftRightImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerRightImage.setBackground(ContextCompat.getDrawable(this, R.drawable.acc_gradient));
        rightLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
        leftText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        rightText.setTextColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
    }

    /**
     * Every step, connector and label is blue; onCreate applies this style for the "verify"
     * screen.
     */
    public void styleTabTwo(){
        leftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        centerImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        leftRightImage.setBackground(null);
        centerRightImage.setBackground(null);
        leftRightImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerRightImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        rightLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        leftText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        rightText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
    }

    /**
     * Only the left step and its label are blue. The connector leaving it gets the gradient, and
     * everything else is grey; onCreate applies this style for the bank list screen.
     */
    public void styleTabThree(){
        leftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_blue));
        centerImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_grey));
        rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.act_oval_grey));
        leftRightImage.setBackground(null);
        centerRightImage.setBackground(null);
        // The gradient moves to the left connector in this style, which is why both connectors
        // were reset just above.
        leftRightImage.setBackground(ContextCompat.getDrawable(this, R.drawable.acc_gradient));
        centerLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
        centerRightImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
        rightLeftImage.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
        leftText.setTextColor(ContextCompat.getColor(this, R.color.logo_dark_blue));
        centerText.setTextColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
        rightText.setTextColor(ContextCompat.getColor(this, R.color.tab_header_dark_grey));
    }

    /**
     * click handler of action bar buttons.
     * @param view
     */
    public boolean actionBarClick(View view) {
        // Left icon: closes the screen when there is no verification fragment or its timer has run
        // out, and asks for confirmation while it is still running. Right icon: asks to log out.
        // True is returned for every view.
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                // The timer counts as run out only for the exact text "00:00" or "Time Out" in any
                // case; any other text, such as "00:05", counts as still running.
                if (verifyFragment != null &&
                (verifyFragment.timerText.getText().toString().equals("00:00") ||
                verifyFragment.timerText.getText().toString().equalsIgnoreCase("Time Out"))){
                    //Verification timer shows 00:00 or has timed out, so just finish.
                    finish();
                    break;
                }
                else if (verifyFragment != null){
                    //Should be on Verification screen show popup on back button pressed
                    showLogoutDialog();
                    break;
                }else{
                    //The back button is to exit the page.
                    finish();
                    break;
                }
            // Each case ends in break, so the left-icon branches above never fall through into
            // this logout prompt.
            case R.id.ivActionBarRight:
                showLogoutConfirm();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reuses the logout confirmation layout as a "go back?" prompt that an outside touch cannot
     * dismiss. Yes dismisses the dialog and closes the activity; No only dismisses it.
     */
    private void showLogoutDialog(){
        final Dialog dialog  = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk             = (Button)  dialog.findViewById(R.id.btnOk);
        Button btnCancel    = (Button)	 dialog.findViewById(R.id.btnCancel);
        TextView tvTitle     = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessage);

        tvTitle.setText(getString(R.string.warning));
        message.setText("Do you want to go back ?");
        btnOk.setText(getString(R.string.yes));
        btnCancel.setText(getString(R.string.no));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Request code 7 is handled by result code: 301 and 302 log out, and 300 just closes. Request
     * codes 504 and 1 close the screen whatever the result; any other code or result is ignored.
     */
    @Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            case 7:
            {
                // 301 and 302 log out, with or without requiring a new login
                switch(resultCode) {
                    case 301:
                        // loginRequired is set before logout() is called, so the flag is already
                        // in place when logging out starts.
                        loginRequired = true;
                        logout();
                        break;
                    case 302:
                        loginRequired = false;
                        logout();
                        break;

                    // A result of 300 closes only this screen without logging out; other results
                    // under request code 7 leave it open.
                    case 300:
                        finish();
                        break;

                }
                break;
            }
            case 504:
            {
                finish();
                break;
            }
            case 1:
            {
                finish();
                break;
            }
        }
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_accounts);
        // All tab views must be looked up before any styleTab call below, because those methods
        // use these fields directly and would throw on null.
        leftImage = (ImageView) findViewById(R.id.ivLeft);
        centerImage = (ImageView) findViewById(R.id.ivCenter);
        rightImage = (ImageView) findViewById(R.id.ivRight);
        leftRightImage = (ImageView) findViewById(R.id.ivLR);
        centerLeftImage = (ImageView) findViewById(R.id.ivCL);
        centerRightImage = (ImageView) findViewById(R.id.ivCR);
        rightLeftImage = (ImageView) findViewById(R.id.ivRL);

        leftText = (TextView) findViewById(R.id.tvLeft);
        centerText = (TextView) findViewById(R.id.tvCenter);
        rightText = (TextView) findViewById(R.id.tvRight);

        Bundle extras = getIntent().getExtras();

        // sets the action bar text and buttons
        setupActionBar(getResources().getString(R.string.associated_accounts), R.drawable.back, true, 0, false);

        // No extras at all, or extras without "screen", both lead to the bank list as the first
        // fragment.
        if (extras == null || extras.containsKey("screen") == false) { // First fragment to be added.
            FragmentManager fragManager = getFragmentManager();
            Fragment serviceFragment = new BankListFragment();

            FragmentTransaction fragTransaction = fragManager.beginTransaction();
            fragTransaction.add(R.id.content, serviceFragment);
            fragTransaction.commit();
            styleTabThree();

        }else{
            // containsKey has already confirmed the key. Any "screen" value other than "verify"
            // adds no fragment and applies no tab style, leaving the content area empty.
            if (extras.getString("screen").equalsIgnoreCase("verify")){
                // The id is passed through unchanged in the fragment's arguments; if the extra is
                // absent, the fragment receives null.
                final String upid = extras.getString("cus_upid");
                Bundle args = new Bundle();

                args.putString("cus_upid",upid);

                Fragment fragment = new AmountVerificationFragment();
                fragment.setArguments(args);
                FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                fragTransaction.add(R.id.content, fragment);
                fragTransaction.commit();
                styleTabTwo();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. The same three-way rule as the left action bar icon
        // applies here.
        if (keyCode == 4) {
            if (verifyFragment != null &&
                (verifyFragment.timerText.getText().toString().equals("00:00") ||
                verifyFragment.timerText.getText().toString().equalsIgnoreCase("Time Out"))){
                //Verification timer shows 00:00 or has timed out, so just finish.
                finish();
            }else if (verifyFragment != null){
                //Should be on Verification screen show popup on back button pressed
                    showLogoutDialog();
                    // Only the confirmation branch consumes the key. In the two finish() branches,
                    // super.onKeyDown still runs afterwards with the back key.
                    return true;
            }else{
                //The back button is to exit the page.
               finish();
            }
        }
        // super.onKeyDown runs for every key, including back, except when the dialog was shown above.
        return super.onKeyDown(keyCode, event);
    }
}
