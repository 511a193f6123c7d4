/*
 * Collects a four-digit PIN on a keypad and acts on it according to the integer security type
 * passed in the intent. Types 100 and 108 create a PIN from two matching entries, 101, 104 and 905
 * check it against the stored PIN, and 103 and 107 check the old PIN before switching into the
 * creation flow. Digit taps go through DigitClickListener to appendDigit, which fills the dots and
 * calls verifyPin on the fourth digit; deleteDigit and clearPin undo entry. onResume reads the
 * security type, sets the titles and resets firstPin, so it runs before any PIN is verified. The
 * failure count and session state live in app preferences and are shared with the rest of the app.
 */
package kh.ipay.mobile.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialog.DialogType;
import shared.SessionState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import androidx.core.content.ContextCompat;

public class ActPin extends ActCommon {

    /**
     * Used only by types 103 and 107. It is derived from the failure count kept in preferences,
     * which types 101, 104 and 905 also use, so it carries across instances.
     */
    int attemptsLeft = 5;
    /**
     * Number of failed attempts, as counted in preferences, at which the checking types end the
     * session.
     */
    private int maxAttempts = 5;
    /**
     * Digits accepted since the last clear; appendDigit, deleteDigit and clearPin keep it in step
     * with the dots shown.
     */
    private int enteredCount = 0;
    private int pinLength;
    /**
     * First of the two entries in the creation flows 100 and 108. An empty string means the first
     * entry is still awaited. It must be non-null before verifyPin runs, which onResume ensures.
     */
    private String firstPin;
    private String enteredPin = "";
    /**
     * Optional intent extra. For type 101 the value fd_closure keeps the plain title instead of
     * the payment-authorisation prompt.
     */
    private String situation;
    /**
     * Read from the intent in onResume. verifyPin may switch 103 to 100 and 107 to 108 once the
     * old PIN is confirmed.
     */
    private int securityType;

    Button digitButton0;
    Button digitButton1;
    Button digitButton2;
    Button digitButton3;
    Button digitButton4;
    Button digitButton5;
    Button digitButton6;
    Button digitButton7;
    Button digitButton8;
    Button digitButton9;
    ImageView pinIconHeader;

    RelativeLayout backButtonLayout;
    Button clearButton;
    TextView titleText;
    TextView descriptionText;
    TextView pinDot1;
    TextView pinDot2;
    TextView pinDot3;
    TextView pinDot4;
    LinearLayout summaryMainLayout;
    LinearLayout summaryCommonLayout;
    LinearLayout paySummaryLayout;
    LinearLayout transferSummaryLayout;
    LinearLayout utilitySummaryLayout;
    RelativeLayout actionBarLayout;
    LinearLayout pinLayout;
    TextView fromAccountNameText;
    TextView fromAccountNoText;
    TextView payToText;
    TextView amountText;
    TextView utilityAmountText;
    TextView benefAmountText;
    ImageView bankLogoSummary;
    TextView utilityToText;
    TextView utilityAccountNoText;
    TextView utilityAccountNoEdit;
    TextView beneficiaryBankText;
    TextView beneficiaryAccountNoText;
    TextView beneficiaryNameText;
    ImageView actionBarLeftIcon;
    ImageView actionBarRightIcon;
    TextView actionBarTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type 905 uses its own layout; every other type shares pin_layout.
        if (getIntent().getExtras().getInt("security_type") == 905) {
            setContentView(R.layout.initial_pin_layout);
        } else {
            setContentView(R.layout.pin_layout);
        }

        digitButton0 = (Button) findViewById(R.id.button_security_0);
        digitButton1 = (Button) findViewById(R.id.button_security_1);
        digitButton2 = (Button) findViewById(R.id.button_security_2);
        digitButton3 = (Button) findViewById(R.id.button_security_3);
        digitButton4 = (Button) findViewById(R.id.button_security_4);
        digitButton5 = (Button) findViewById(R.id.button_security_5);
        digitButton6 = (Button) findViewById(R.id.button_security_6);
        digitButton7 = (Button) findViewById(R.id.button_security_7);
        digitButton8 = (Button) findViewById(R.id.button_security_8);
        digitButton9 = (Button) findViewById(R.id.button_security_9);
        backButtonLayout = (RelativeLayout) findViewById(R.id.button_security_back);
        clearButton = (Button) findViewById(R.id.button_security_clear);
        descriptionText = (TextView) findViewById(R.id.tvDesc);
        titleText = (TextView) findViewById(R.id.text_security_title);
        pinDot1 = (TextView) findViewById(R.id.pin1);
        pinDot2 = (TextView) findViewById(R.id.pin2);
        pinDot3 = (TextView) findViewById(R.id.pin3);
        pinDot4 = (TextView) findViewById(R.id.pin4);
        pinIconHeader = (ImageView) findViewById(R.id.ivPinIconHeader);
        summaryMainLayout = (LinearLayout) findViewById(R.id.lytSummaryMain);
        summaryCommonLayout = (LinearLayout) findViewById(R.id.lytSummaryCommon);
        fromAccountNameText = (TextView) findViewById(R.id.tvFransferFromAccName);
        fromAccountNoText = (TextView) findViewById(R.id.tvTransferFromAccNo);
        pinLayout = (LinearLayout) findViewById(R.id.lytPin);
        bankLogoSummary = (ImageView) findViewById(R.id.bankLogoSummary);
        amountText = (TextView) findViewById(R.id.tvAmount);
        paySummaryLayout = (LinearLayout) findViewById(R.id.lytPaySummary);
        payToText = (TextView) findViewById(R.id.payTo);
        transferSummaryLayout = (LinearLayout) findViewById(R.id.lytTransferSummary);
        beneficiaryBankText = (TextView) findViewById(R.id.transferBeneficiaryBank);
        beneficiaryAccountNoText = (TextView) findViewById(R.id.transferBeneficiaryAccNo);
        beneficiaryNameText = (TextView) findViewById(R.id.transferBeneficiaryName);
        benefAmountText = (TextView) findViewById(R.id.tvBenefAmount);
        utilitySummaryLayout = (LinearLayout) findViewById(R.id.lytUtilitySummary);
        utilityToText = (TextView) findViewById(R.id.tvUtilityTo);
        utilityAccountNoText = (TextView) findViewById(R.id.tvUtilityAcNo);
        utilityAccountNoEdit = (TextView) findViewById(R.id.etUtilityAccNo);
        utilityAmountText = (TextView) findViewById(R.id.tvUtilAmount);
        actionBarLayout = (RelativeLayout) findViewById(R.id.lytActionBar);
        actionBarLeftIcon = (ImageView) findViewById(R.id.ivActionBarLeft);
        actionBarRightIcon = (ImageView) findViewById(R.id.ivActionBarRight);
        actionBarTitleText = (TextView) findViewById(R.id.tvActionBarTitle);

        // pin_desc, situation and hide_back are all optional extras.
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("pin_desc")) {
            descriptionText.setText(extras.getCharSequence("pin_desc"));
        }
        if (extras != null && extras.containsKey("situation")) {
            situation = extras.getString("situation");
        }
        if (extras != null && extras.containsKey("show_reset")) {
        }

        setupActionBar2(getResources().getString(R.string.pin),R.drawable.back,true,0,false);
        // With hide_back the action bar is set up a second time, now with the left icon made
        // invisible.
        if(extras != null && extras.containsKey("hide_back")) {
            setupActionBar2(getResources().getString(R.string.pin),R.drawable.back,false,0,false);
        }

        // List order fixes the digit value: each button's index becomes the digit it appends, so
        // button_security_0 appends 0.
        List<Button> allDigitsList = new ArrayList<Button>();
        allDigitsList.add(digitButton0);
        allDigitsList.add(digitButton1);
        allDigitsList.add(digitButton2);
        allDigitsList.add(digitButton3);
        allDigitsList.add(digitButton4);
        allDigitsList.add(digitButton5);
        allDigitsList.add(digitButton6);
        allDigitsList.add(digitButton7);
        allDigitsList.add(digitButton8);
        allDigitsList.add(digitButton9);

        // The entry is fixed at four digits, matching the four dot views.
        pinLength = 4;
        int i = 0;
        for (final Button button: allDigitsList) {
            final int digit = i++;
            button.setOnClickListener(new DigitClickListener(digit));

        }

        backButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPin();
            }
        });
    }

    /**
     * Handles digit clicks.
     */
    class DigitClickListener implements OnClickListener {
        final int digit;

        DigitClickListener(int digit) {
            this.digit = digit;
        }

        @Override
        public void onClick(View v) {
            appendDigit(digit);
        }
    }

    /**
     * Appends a digit, and assesses the PIN.
     */
    private void appendDigit(final int digit) {
        // The count is raised before the check, so once it passes pinLength further taps are
        // ignored. Example: after taps 3 and 7, enteredPin is "37", the count is 2 and the second
        // dot is filled. The fourth tap triggers verifyPin.
        if (++enteredCount <= pinLength) {
            enteredPin += digit;
            switch (enteredCount) {
                case 1:
                    pinDot1.setText("\u2022");
                    break;
                case 2:
                    pinDot2.setText("\u2022");
                    break;
                case 3:
                    pinDot3.setText("\u2022");
                    break;
                case 4:
                    pinDot4.setText("\u2022");
                    break;
            }

            if (enteredCount == pinLength)
                verifyPin();
        }
    }

    /**
     * Checks the entered PIN according to the current security type.
     */
    private void verifyPin() {
        String alertTitle;
        String alertMessage;
        String logMessage="";
        switch (securityType) {
            // Create flow: the first four digits are kept in firstPin and the title asks for a
            // second entry. The second entry must match before the PIN is stored and marked
            // created. A mismatch drops back to the first step and shows an error.
            case 100:
                if (!firstPin.equals("")) {
                    if (firstPin.equals(enteredPin)) {
                        // no further user intervention required
                        app.getPreferences().setPin(firstPin);
                        app.getPreferences().markPinCreated();
                        setResult(RESULT_OK);
                        finish();
                        return;
                    } else {
                        firstPin = "";
                        titleText.setText(getString(R.string.pin_enter_first));
                        clearPin();
                        alertTitle = getString(R.string.error);
                        alertMessage = getString(R.string.pin_mismatch);
                        showError(alertTitle, alertMessage, DialogType.ERROR, getString(R.string.close));
                        return;
                    }
                } else {
                    firstPin = enteredPin;
                    titleText.setText(getString(R.string.pin_enter_second));
                    clearPin();
                    return;
                }

            // Same two-step entry as 100, reached after the old PIN is confirmed under type 107.
            // It stores the PIN but does not mark it created.
            case 108:
                if (!firstPin.equals("")) {
                    if (firstPin.equals(enteredPin)) {
                        // no further user intervention required
                        app.getPreferences().setPin(firstPin);
                        setResult(RESULT_OK);
                        finish();
                        return;
                    } else {
                        firstPin = "";
                        titleText.setText(getString(R.string.pin_enter_first));
                        clearPin();
                        alertTitle = getString(R.string.error);
                        alertMessage = getString(R.string.pin_mismatch);
                        showError(alertTitle, alertMessage, DialogType.ERROR, getString(R.string.close));
                        return;
                    }
                } else {
                    firstPin = enteredPin;
                    titleText.setText(getString(R.string.pin_enter_second));
                    clearPin();
                    return;
                }

            // Checks against the stored PIN. Success clears the failure count and returns
            // RESULT_OK. Each failure increments the count and shows the tries left; with
            // maxAttempts 5 and a stored count of 2, the message reports 3. When the count reaches
            // 5 it is reset, the unlock dialog timer is reset, the user is marked logged out and
            // the session ends.
            case 101:
            case 104:
                if (app.getPreferences().pinMatches(enteredPin)) {
                    // no further user intervention required
                    setResult(RESULT_OK);
                    app.getPreferences().setPinAttemptCount(0);
                    finish();
                } else {
                    clearPin();
                    app.getPreferences().incrementPinAttemptCount();
                    if (app.getPreferences().getPinAttemptCount() != maxAttempts) {
                        alertMessage = getResources().getString(R.string.pin_mismatch) + " " + (maxAttempts - app.getPreferences().getPinAttemptCount()) + " " + getResources().getString(R.string.attempts_pending);
                        showError("ERROR", alertMessage, DialogType.ERROR, getString(R.string.close));
                    } else {
                        alertMessage = getResources().getString(R.string.pin_error_log_again);
                        app.getPreferences().setPinAttemptCount(0);
                        app.getPreferences().resetUnlockDialogTimer();
                        app.getPreferences().markLoggedOut();
                        logoutSession();
                        showError("ERROR", alertMessage, DialogType.ERROR, getString(R.string.close));
                    }

                }
                break;

            // Unlock check: behaves like 101 and 104, but a match also sets the session state to
            // Active before finishing.
            case 905:
                if (app.getPreferences().pinMatches(enteredPin)) {
                    setResult(RESULT_OK);
                    app.getPreferences().setPinAttemptCount(0);
                    app.getPreferences().setSessionState(SessionState.Active.name());
                    finish();
                } else {
                    clearPin();
                    app.getPreferences().incrementPinAttemptCount();
                    if (app.getPreferences().getPinAttemptCount() != maxAttempts) {
                        logMessage = getResources().getString(R.string.pin_mismatch) + " " + (maxAttempts - app.getPreferences().getPinAttemptCount()) + " " + getResources().getString(R.string.attempts_pending);
                        showError("ERROR", logMessage, DialogType.ERROR, getString(R.string.close));
                    } else {
                        logMessage = getResources().getString(R.string.pin_error_log_again);
                        app.getPreferences().setPinAttemptCount(0);
                        app.getPreferences().resetUnlockDialogTimer();
                        app.getPreferences().markLoggedOut();
                        logoutSession();
                        showError("ERROR", logMessage, DialogType.ERROR, getString(R.string.close));
                    }
                    break;
                }
                break;

            // Old-PIN check before a change. A mismatch counts toward maxAttempts as in 101, but
            // the final failure shows no dialog.
            case 103:
            case 107:
                if (!app.getPreferences().pinMatches(enteredPin)) {
                    // With the stored count starting at 0, failures 1 to 4 show 4 down to 1
                    // remaining. The 5th failure logs out and clears all stored data.
                    app.getPreferences().incrementPinAttemptCount();
                    attemptsLeft = maxAttempts - app.getPreferences().getPinAttemptCount();
                    if (attemptsLeft > 0) {
                        clearPin();
                        alertMessage = getString(R.string.invalid_pin) + "\n" + attemptsLeft + getString(R.string.attempts_pending);
                        showError(getString(R.string.error), alertMessage, DialogType.ERROR, getString(R.string.close));
                    } else {
                        app.getPreferences().setPinAttemptCount(0);
                        logoutSession();
                        app.getPreferences().clearData();
                    }
                    return;
                }
                // old PIN confirmed, continue with entering the new one
                app.getPreferences().setPinAttemptCount(0);
                clearPin();
                firstPin = "";
                titleText.setText(getString(R.string.pin_enter_new));
                securityType = securityType == 103 ? 100 : 108;
                descriptionText.setVisibility(View.GONE);
                return;
        }
    }


    /**
     * Removes the most recently entered digit.
     */
    private void deleteDigit() {
        // The dot cleared is the one at the current length, which is the last one filled. Example:
        // with "372" entered, the third dot is cleared, leaving "37" and a count of 2. An empty
        // entry is left unchanged.
        if (enteredPin.length() != 0) {
            switch (enteredPin.length()) {

                case 1:
                    pinDot1.setText("");
                    break;
                case 2:
                    pinDot2.setText("");
                    break;
                case 3:
                    pinDot3.setText("");
                    break;
                case 4:
                    pinDot4.setText("");
                    break;
            }

            enteredCount--;
            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
        }
    }

    /**
     * Resets the entry and all four dots. verifyPin calls it between the two creation entries and
     * after each failed check.
     */
    private void clearPin() {
        pinDot1.setText("");
        pinDot2.setText("");
        pinDot3.setText("");
        pinDot4.setText("");
        enteredPin = "";
        enteredCount = 0;
    }

    /**
     * Sets the return code, then closes the activity.
     */
    public void cancelAndExit() {
        // onBackPressed uses this for type 101 so the caller sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }



    /**
     * Sets up this activity's own action bar views. When the left icon is visible, tapping it
     * finishes the activity; otherwise the icon is made invisible. The right icon follows the same
     * rule with its own drawable.
     */
    public void setupActionBar2(String actionBarTitle,int actionBarLeftIconDrawableId,boolean actionBarLeftVisibility,int actionBarRightIconDrawableId,boolean actionBarRightVisibility) {
        actionBarTitleText.setText(actionBarTitle);
        if(actionBarLeftVisibility) {
            actionBarLeftIcon.setBackground(getDrawable(actionBarLeftIconDrawableId));
            actionBarLeftIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            actionBarLeftIcon.setVisibility(View.INVISIBLE);
        }
        if(actionBarRightVisibility) {
            actionBarRightIcon.setBackground(getDrawable(actionBarRightIconDrawableId));
            actionBarRightIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        else {
            actionBarRightIcon.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Confirmation dialog for resetting the PIN, built on the logout confirmation layout and
     * opened from the right action bar icon.
     */
    public void showResetPinDialog() {

        final Dialog logoutDialog = new Dialog(this);
        // Touches outside the dialog do not dismiss it.
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        logoutDialog.setContentView(R.layout.logout_confirm_dialog);

        final Button okButton = (Button) logoutDialog.findViewById(R.id.btnOk);
        final Button cancelButton = (Button) logoutDialog.findViewById(R.id.btnCancel);
        final TextView dialogTitle = (TextView) logoutDialog.findViewById(R.id.tvTitle);
        final TextView dialogMessage = (TextView) logoutDialog.findViewById(R.id.tvmessage);

        dialogTitle.setText(getString(R.string.resetpin_dialog_title));
        dialogMessage.setText(getString(R.string.resetpin_dialog_message));

        // *******ok listener*********

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming ends the session and clears all stored preference data.
                logoutSession();
                app.getPreferences().clearData();

            }
        });

        // ********cancel listener**********

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });

        logoutDialog.show();
    }


    /**
     * The left icon closes the screen and the right icon opens the reset dialog. The click is
     * always reported as handled.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
            case R.id.ivActionBarRight:
                showResetPinDialog();
                break;
        }
        return true;
    }



    @Override
    public void onBackPressed() {
        // Back on 101 returns RESULT_CANCELED to the caller. On 905 the whole task moves to the
        // background instead of closing this screen. Other types just finish.
        if (securityType == 101)
            cancelAndExit();
        else if(securityType == 905)
            moveTaskToBack(true);
        else
            finish();


    }

    // security type decides the flow
    @Override
    protected void onResume() {
        super.onResume();

        // On return from the background the state goes back to Active. If the last active time
        // (milliseconds stored as a string) is over 60 seconds old, the user must authenticate
        // again. Example: stored 100000 and now 170500 gives 70 seconds, so reauthentication is
        // required.
        if(app.getPreferences().getSessionState().equals(SessionState.Active_BG.name())) {
            app.getPreferences().setSessionState(SessionState.Active.name());
            if(app.getPreferences().getLastActiveTime()!=null) {

                long currentTime = Calendar.getInstance().getTime().getTime();

                long seconds = (currentTime - Long.parseLong(app.getPreferences().getLastActiveTime())) / 1000;

                if (seconds > 60) {
                    requireReauthentication();
                }
            }


        }



        // The entry step restarts on every resume, and securityType is reread from the intent
        // below. A 103-to-100 switch made in verifyPin therefore does not survive a pause and
        // resume.
        firstPin = "";
        enteredCount = 0;

        Bundle extras = getIntent().getExtras();
        // Without extras there is no security type, so the screen closes.
        if (extras == null) {
            finish();
            return;
        }
        securityType = extras.getInt("security_type");
        switch (securityType) {
            case 100:
                titleText.setText(R.string.pin_enter_new);
                break;

            case 104:
                titleText.setText(R.string.pin_enter_first);
                break;

            case 103:
                descriptionText.setVisibility(View.GONE);
                titleText.setText(R.string.pin_enter_old_pin);
                break;

            // Payment authorisation hides the summary panels. fd_closure keeps the generic title;
            // any other situation shows the payment prompt with its case preserved and hides the
            // description.
            case 101:
                summaryCommonLayout.setVisibility(View.GONE);
                summaryMainLayout.setVisibility(View.GONE);
                if ("fd_closure".equals(situation)) {
                    titleText.setText(R.string.pin_enter_first);
                } else {
                    titleText.setAllCaps(false);
                    titleText.setText(getResources().getString(R.string.pin_desc_auth_payment));
                    descriptionText.setVisibility(View.GONE);
                }
                break;

            // Unlock screen: app logo in the header, no description and no action bar.
            case 905:
                titleText.setText(R.string.pin_enter_first);
                pinIconHeader.setBackground(getDrawable(R.drawable.ipay_logo));
                descriptionText.setVisibility(View.GONE);
                titleText.setText(getString(R.string.enter_pin));
                actionBarLayout.setVisibility(View.GONE);
                break;

            case 107:
                titleText.setText(R.string.pin_enter_old_pin);
                descriptionText.setVisibility(View.GONE);
                break;

            case 108:
                titleText.setText(R.string.pin_enter_new);
                descriptionText.setVisibility(View.GONE);
                break;

            // Any other type is rejected; a missing security_type key reads as 0 and lands here.
            default:
                throw new IllegalStateException("no security type specified");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the session has been marked as in the background, this screen closes on pause.
        if(app.getPreferences().getSessionState().equals(SessionState.Active_BG.name())) {
            finish();
        }


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the window are consumed.
        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSessionCheck() {

        // Only an Active session is acted on. In the foreground this screen closes and
        // reauthentication is requested; in the background the state becomes SessionOut instead.
        if(app.getPreferences().getSessionState()!=null) {
            if (app.getPreferences().getSessionState().equals(SessionState.Active.name())) {
                if (isAppInForeground()) {
                    finish();
                    requireReauthentication();
                } else {
                    app.getPreferences().setSessionState(SessionState.SessionOut.name());

                }
            }
        }

    }
}
