/*
 * Shows the agreement screen for a loan against a fixed deposit and submits the application once
 * the user confirms their identity. onCreate reads the loan request, product and repayment plan
 * from the starting intent, binds the views, fills the figures, and loads the fixed terms into a
 * web view. Continue starts either a PIN screen or a fingerprint dialog, chosen by the session
 * settings. A successful PIN result (request code 101) or a successful fingerprint reaches
 * submitLoanApplication. The success dialog it raises carries request code 1, which
 * onActivityResult sends to openHomeOrPending. The three model fields are set once in onCreate and
 * are read later by both display and submission.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import device.DeviceInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.ApplyLoanRequest;
import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.models.bank.RePaymentPlan;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

import app.util.AmountFormatter;

import api.ResponseListener;

import androidx.core.content.ContextCompat;

// Loan against FD
public class ActLoanAgainstFdAgreement extends ActCommon {

    /**
     * Loan request taken from the "request" extra. Its currency, amounts, term and rate are
     * displayed, and it is sent as the application body after the session payer is set on it.
     */
    ApplyLoanRequest applyLoanRequest;
    /**
     * Only this product's id is used, to build the apply URL for the submission.
     */
    LoanProduct loanProduct;
    /**
     * Supplies the monthly principal, interest, fee and total repayment shown on screen; it is not
     * sent with the application.
     */
    RePaymentPlan rePaymentPlan;
    /**
     * Request code passed to the success dialog. onActivityResult tests it before anything else,
     * so it must stay different from the PIN request codes 100 and 101.
     */
    private static int resultRequestCode = 1;

    Button continueButton;
    /**
     * Each pair works the same way: the c-prefixed view shows the request's currency code and the
     * a-prefixed view shows the formatted amount beside it.
     */
    TextView cCapitalText, aCapitalText, cInterestText, aInterestText, aFeeText, cFeeText, cAmountText, aAmountText,
            cLoanAmountText, aLoanAmountText, loanRateText, termText;
    WebView webView;

    /**
     * Terms rendered by the web view in populateLoanDetails. The text is fixed in code, so
     * changing the agreement wording means editing this string.
     */
    String agreementHtml = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<body>\n" +
            "\n" +
            "<h3>Loan against FD</h3>\n" +
            "\n" +
            "<p>Loan against FD (\u201cLoan\u201d) is determined that a facility in which the Borrower held any Fixed Deposit (\u201cFD\u201d) with Northwind Finance Plc.\n" +
            "(\u201cNorthwind\u201d) receives the Loan per Northwind\u2019s mobile banking app (\u201cNorthwind Pay\u201d) and/or other agreements as required against the security of the\n" +
            " said FD until full repayment.</p>\n" +
            "\n" +
            " <h3>Period</h3>\n" +
            "\n" +
            " <p>The Loan period is subject to a maximum of 24 months.</p>\n" +
            "\n" +
            " <h3>Interest Rate</h3>\n" +
            "\n" +
            " <p>The Borrower\u202fshall pay interest based on outstanding principal amount of the Loan from the date of the disbursement of principal until such principal amount is repaid in full.\n" +
            "</p>\n" +
            "\n" +
            " <h3>Repayment</h3>\n" +
            "\n" +
            " <p>The Principal and\u202finterest shall be repaid due and payable in full on the Maturity Date OR Monthly interest and principal shall be repaid due and payable in full on the Maturity Date.\n" +
            "</p>\n" +
            "\n" +
            " <h3>Prepayment</h3>\n" +
            "\n" +
            " <p>The Borrower\u202fwill have the option to repay the Loan in whole or in part, on any business day without any penalty fee. </p>\n" +
            "\n" +
            " <h3>Security Interests</h3>\n" +
            "\n" +
            " <p>By accepting this terms and conditions, the Borrower hereby pledges and assign the FD as continuing first priority security in favor of Northwind to secure the settlement and discharge in full of all indebtedness, obligations and liabilities of the Borrower under the Loan. The Borrower hereby agrees to deliver the FD to the possession of Northwind and that the Borrower shall not withdraw any amount in respect of the right under the FD unless the sum withdrawn is to be applied as payment or repayment or discharge in whole or in part of the Loan or the withdrawal is made upon Northwind\u2019s prior written approval and in the amount Northwind deems appropriate. The Borrower hereby consents for Northwind to immediately debit any or all amounts from the FD and/or any other sum which the Borrower has with Northwind and/or any amount the Borrower is entitled to receive from Northwind in order to assure all obligations and/or payment due under the Loan.\n" +
            "\n" +
            " In any Event of Default exists hereunder, the Borrower hereby agrees that Northwind may, at its absolute discretion, elect to withdraw or receive the FD including interest thereon and retain and/or forfeit other sum or deposits whereby Northwind shall be deemed to be the further security hereunder.\n" +
            "\n" +
            " The performance\u202fof all covenants contained in this terms and conditions and in any other documents executed or delivered as a part of the Loan, and the payment of the Loan shall be secured by the FD. The Borrower\u202fundertakes to and agrees to enter into, execute and deliver all such additional agreements, documents, instruments and other assurances and to do such acts and things as Northwind may reasonably require in order to give effect to the foregoing.\n" +
            "</p>\n" +
            "\n" +
            " <h3>Event of Default</h3>\n" +
            "\n" +
            " <p>Any of the following shall constitute an Event of Default:\n" +
            "\n" +
            " </p>\n" +
            " <p>a).the failure to pay principal or interest when it falls due for payment;\n" +
            "\n" +
            " </p>\n" +
            " <p>b).the representation, warranty or statement made or deemed to be made by the borrower under the Loan agreement is untrue or misleading;\n" +
            "\n" +
            " </p>\n" +
            " <p>c). the loan and/or the FD is void, voidable or otherwise unenforceable by Northwind or is claimed by any third-party.\n" +
            "\n" +
            " </p>\n" +
            " <p>Upon the\u202foccurrence and during the continuance of an Event of Default, the Borrower shall pay a default rate of USD 2 (Two US Dollars) per day until such\u202fEvent of Default is cured or waived. </p>\n" +
            "\n" +
            " <h3>Remedy</h3>\n" +
            "\n" +
            " <p>Upon the\u202foccurrence of any Event of Default, in addition to any other rights or remedies under applicable law and this terms and conditions; Northwind may, at its sole and absolute election, without demand and notice except as may be required by law:\n" +
            "\n" +
            " </p>\n" +
            " <p>a). declares the unpaid principal and interest amount of the Obligations or any part thereof immediately due and payable, whereupon such Obligations shall be due and payable.\n" +
            "\n" +
            " </p>\n" +
            " <p>b).Terminates the FD and forfeits such amount to settle principal and interest amount accrued till the full settlement date. In case such amount is not adequate, Northwind has right to retain or forfeit other sum or deposits and/or claim other properties of the Borrower for full settlement under the Loan.</p>\n" +
            "\n" +
            " <h3>Disclosure of Information</h3>\n" +
            "\n" +
            "</p>The Borrower fully consents for Northwind to collect and disclose personal and/or financial information to Credit Bureau of Cambodia and/or any third parties as per purposes defined in article 8 of the " +
            "National Bank of Cambodia\u2019s Prakas on Credit Reporting.\n" +
            "</p>\n" +
            "\n" +
            " <h3>Dispute Resolution</h3>\n" +
            "\n" +
            " <p>This terms and conditions shall be governed by and construed in accordance with the laws of Kingdom of Cambodia. Any dispute arising out of or in connection with this terms and conditions shall be settled by the courts of Kingdom of Cambodia." +
            "\n" +
            "</p>\n" +
            "\n" +
            " <h3>Miscellaneous</h3>\n" +
            "\n" +
            " <p>If any term and condition contained herein is unenforceable, voidable, invalid or illegal, such unenforceability, voidance, invalidity or illegality shall be effective in respect of such term and condition only and all other terms and conditions shall remain valid, legal and enforceable in all respects.\n" +
            "\n" +
            " No failure on the part of Northwind to exercise, and no delay by Northwind in exercising any right hereunder or under any related documents shall operate as a waiver thereof. No single or partial exercise by Northwind of such right shall prevent any further or other exercises thereof or the exercise of any other rights nor shall it be deemed as an extension of time or waiver of any term and condition contained herein to the Borrower.\n" +
            "\n" +
            " This terms and conditions is made in English and Khmer language with equal force and effect. In the event of inconsistency between the two languages, the Khmer language shall prevail. </p>\n" +
            "\n" +
            "\n" +
            "</body>\n" +
            "</html>\n";

    // Calling API to submit loan application
    private void submitLoanApplication() {
        // The payer is attached from the session at submit time, not in onCreate, because both the
        // PIN and the fingerprint paths call this method.
        applyLoanRequest.setPayer(app.getSession().getPayer());

        // The product id is converted to a string and handed to the session to build the endpoint
        // for this product.
        String applyUrl = app.getSession().getLoanProductApplyUrl(String.valueOf(loanProduct.getId()));
        String deviceId = DeviceInfo.getDeviceId(this);

        // The callback hides the progress again on every reply.
        showProgress(true);

        // The request goes out at NORMAL priority. The listener below runs once per reply and
        // decides between the success dialog, a connection dialog, a server-supplied error or a
        // generic error.
        app.getApi(this).applyLoan(applyLoanRequest, applyUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String jsonResponse, int responseCode) {
                // Only HTTP 200, 201 and 202 bodies are parsed. Any other status skips straight to
                // the generic server error at the end of the callback.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    showProgress(false);

                    Gson jsonMapper = new Gson();
                    IpayResponseObject ipayResponse = jsonMapper.fromJson(jsonResponse, IpayResponseObject.class);

                    // Success is decided by the response code inside the JSON body, not by the
                    // HTTP status, so a 200 reply can still be a failure.
                    if (ResponseCode.success.matches(ipayResponse.getResponseCode())) {
                        // Passing resultRequestCode is what lets onActivityResult recognise this
                        // dialog's result and move on to openHomeOrPending.
                        showErrorIfSessionActive(getString(R.string.success), getString(R.string.loan_application_success), DialogType.SUCCESS, resultRequestCode, getString(R.string.err_continue));

                        return;
                    } else {
                        // On a non-success code, the responseObject is turned back into a string
                        // and parsed again as an IpayError to read its code and message.
                        IpayError ipayError = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                        // A body error code of "504", compared ignoring case, gets the connection
                        // dialog with request code 504 instead of the server's message.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        } else {
                            // An error without a message does not return here, so it falls through
                            // to the generic server error below.
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                        }
                    }
                }
                // Reached for any status other than 200, 201 or 202, and for body errors without a
                // message. On the first path the progress indicator was not hidden yet, so it is
                // hidden here.
                showProgress(false);
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }, RequestPriority.NORMAL);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasFingerprintEnrolled() {
        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission the method reports no
        // enrolment, so the Continue handler uses the PIN screen instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == 0) {
            FingerprintManager fm = getSystemService(FingerprintManager.class);

            return fm.hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void authenticateWithFingerprint() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == 0) {
            // The same key name, "default_key", is passed to initCipher, so the cipher is
            // initialised with the key this call provides.
            KeyStore keyStore = createKeyStoreKey("default_key", true);
            Cipher cipher;
            try {
                // Builds the transformation string "AES/CBC/PKCS7Padding" from the keystore
                // constants.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                // A missing algorithm or padding is wrapped in an unchecked exception, which ends
                // the activity's flow instead of showing a dialog.
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }
            // The cipher is initialised before it is wrapped in the CryptoObject below, because
            // the dialog receives it in that ready state.
            initCipher(cipher, "default_key", keyStore);

            FingerprintDialog fragment = new FingerprintDialog();
            // Only a successful scan submits the application. On failure nothing happens here, and
            // the user stays on the agreement screen.
            fragment.setCallback(new FingerprintCallback() {
                @Override
                public void onFingerprintResult(boolean success, boolean restart) {
                    if (success)
                        submitLoanApplication();
                }
            });
            // Binding the cipher as the crypto object ties the fingerprint check to the keystore
            // key rather than to a plain yes-or-no prompt.
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.show(getFragmentManager(), "myFragment");
        }
    }

    /**
     * Returns true when the cipher is initialised for encryption with the named key, and false
     * when the key is permanently invalidated. Every other keystore or key failure is rethrown as
     * a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            // A KeyStore must be loaded before keys can be read from it; a null stream loads the
            // store without external data.
            keyStore.load(null);
            // The key is read with a null password and cast to SecretKey, as the AES cipher
            // requires.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyName, null));

            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Must run after setContentView and before populateLoanDetails, which writes into every view
     * bound here.
     */
    private void bindViews() {
        continueButton = (Button) findViewById(R.id.btnContinue);

        cCapitalText = (TextView) findViewById(R.id.cCapital);
        aCapitalText = (TextView) findViewById(R.id.aCapital);

        cInterestText = (TextView) findViewById(R.id.cInterest);
        aInterestText = (TextView) findViewById(R.id.aInterest);

        aFeeText = (TextView) findViewById(R.id.aFee);
        cFeeText = (TextView) findViewById(R.id.cFee);

        cAmountText = (TextView) findViewById(R.id.cAmount);
        aAmountText = (TextView) findViewById(R.id.aAmount);

        cLoanAmountText = (TextView) findViewById(R.id.cLoanAmount);
        aLoanAmountText = (TextView) findViewById(R.id.aLoanAmount);

        loanRateText = (TextView) findViewById(R.id.loanRate);
        termText = (TextView) findViewById(R.id.term);

        webView = (WebView) findViewById(R.id.webView);
    }

    private void populateLoanDetails() {
        cCapitalText.setText(applyLoanRequest.getCcy());
        // The monthly principal from the repayment plan is shown in the request's currency,
        // through AmountFormatter.
        aCapitalText.setText(AmountFormatter.formatAmount(rePaymentPlan.getMonthlyPrinciple()));

        cInterestText.setText(applyLoanRequest.getCcy());
        aInterestText.setText(AmountFormatter.formatAmount(rePaymentPlan.getMonthlyInterest()));

        cFeeText.setText(applyLoanRequest.getCcy());
        aFeeText.setText(AmountFormatter.formatAmount(rePaymentPlan.getMonthlyFee()));

        cAmountText.setText(applyLoanRequest.getCcy());
        // The total to pay comes from the repayment plan, while the loan amount below comes from
        // the request itself.
        aAmountText.setText(AmountFormatter.formatAmount(rePaymentPlan.getTotalPay()));

        cLoanAmountText.setText(applyLoanRequest.getCcy());
        aLoanAmountText.setText(AmountFormatter.formatAmount(applyLoanRequest.getLoanAmount()));

        // Remove "M" from term value i.e 6M to 6
        termText.setText(applyLoanRequest.getTerm().replace("M", "") + " " + getString(R.string.months));
        // The rate is shown exactly as the request holds it, with a percent sign appended.
        loanRateText.setText(applyLoanRequest.getRate() + "%");

        // Terms and Conditions
        webView.getSettings().setJavaScriptEnabled(true);
        // Focus is requested so the agreement can be scrolled by touch straight away.
        webView.requestFocusFromTouch();
        // The MIME type includes the UTF-8 charset so that the escaped quotes, apostrophes and
        // narrow spaces in the terms display correctly.
        webView.loadData(agreementHtml, "text/html; charset=utf-8", "UTF-8");
    }

    /**
     * Only the left action-bar icon is handled, and it closes the screen. The method returns true
     * for every view.
     */
    public boolean actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tested before resultCode, so closing the success dialog leads to openHomeOrPending
        // whatever result code it returns.
        if (requestCode == resultRequestCode) {
            openHomeOrPending();
        } else {
            // A cancelled PIN screen leaves the user on the agreement, and only request code 101
            // leads to a submission.
            if (resultCode != Activity.RESULT_CANCELED) {
                if (requestCode == 101) {
                    submitLoanApplication();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling, so the screen is closed even if it was
        // not already.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before bindViews, or findViewById would find no views.
        setContentView(R.layout.act_loan_against_fd_agreement);
        bindViews();

        setupActionBar(getString(R.string.agreement), R.drawable.back, true, 0, false);

        // The extra keys must match the starting activity. populateLoanDetails reads the request
        // and the plan directly, so a missing extra causes a crash on screen creation.
        applyLoanRequest = (ApplyLoanRequest) getIntent().getSerializableExtra("request");
        loanProduct = (LoanProduct) getIntent().getSerializableExtra("product");
        rePaymentPlan = (RePaymentPlan) getIntent().getSerializableExtra("rePaymentPlan");

        populateLoanDetails();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // App-settings authentication takes priority: when it is on, the PIN screen is
                // used even if fingerprint is also enabled.
                if (app.getSession().isAppSettingsAuthEnabled()) {
                    Intent i = new Intent(ActLoanAgainstFdAgreement.this, ActPin.class);
                    // Security type 104 with the app-settings description, started with request
                    // code 101, is the path onActivityResult turns into a submission.
                    i.putExtra("security_type", 104);
                    i.putExtra("pin_desc", getString(R.string.pin_desc_auth_app_settings));
                    startActivityForResult(i, 101);
                } else {
                    if (app.getSession().isFingerprintEnabled()) {
                        // Fingerprint is tried only on API 23 and above and only when a
                        // fingerprint is enrolled; otherwise the PIN is checked as for
                        // app-settings authentication.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasFingerprintEnrolled()) {
                            authenticateWithFingerprint();
                        } else {
                            Intent i = new Intent(ActLoanAgainstFdAgreement.this, ActPin.class);
                            i.putExtra("security_type", 104);
                            i.putExtra("pin_desc", getString(R.string.pin_desc_auth_app_settings));
                            startActivityForResult(i, 101);
                        }
                    } else {
                        Intent i = new Intent(ActLoanAgainstFdAgreement.this, ActPin.class);
                        // With neither app-settings authentication nor fingerprint enabled, the
                        // PIN screen is opened with security type 100 under request code 100.
                        i.putExtra("security_type", 100);
                        startActivityForResult(i, 100);
                    }
                }
            }
        });
    }
}
