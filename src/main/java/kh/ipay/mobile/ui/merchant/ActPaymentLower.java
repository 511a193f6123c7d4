/*
 * Adds a PIN step to the merchant payment screen. A Done key press or a submit tap first runs
 * validateInput. When feeEnabled or customerRequired is set, the flow goes to the PIN step;
 * otherwise it goes to showPaymentSummary with utilityMerchantId. When request 1032 returns OK,
 * the flow goes to confirmSecurePayment or to the PIN step. The PIN step collects the source
 * account, the formatted amount and the payee fields for the payment type, then launches ActPin.
 */
package kh.ipay.mobile.ui.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Locale;

import kh.ipay.mobile.ApiClient;
import kh.ipay.mobile.ui.settings.ActPin;

import app.merchant.MerchantType;

/**
 * Merchant payment activity which adds to ActPaymentCommon the ability to pin verification before payment is processed.
 */
public class ActPaymentLower extends ActPaymentCommon {
    /**
     * Read in onCreate from the launching intent's "utility_merchant_id" extra, 0 when absent, and
     * handed to showPaymentSummary.
     */
    int utilityMerchantId;

    /**
     * Re-runs validateInput itself, so callers such as onActivityResult get the same check. ActPin
     * is launched only when ApiClient reports PIN enabled; otherwise the method ends without
     * starting anything.
     */
    private void startPinVerification() {
        String accountNickName = "";
        String accountNo = "000";
        String accLogo = "";
        if (validateInput()) {
            // With exactly one linked account the spinner is ignored and that account is used
            // directly.
            if (associatedAccounts.size() == 1) {
                accountNickName = associatedAccounts.get(0).getNickname();
                accountNo = associatedAccounts.get(0).getAccountNo();
                accLogo = associatedAccounts.get(0).getLogo();
            } else {
                // The selected spinner item's text is compared to each nickname. The loop does not
                // break, so with duplicate nicknames the last match supplies number and logo. With
                // no match, accountNo stays "000" and the logo stays empty.
                accountNickName = accountSpinner.getSelectedItem().toString();

                for (int i = 0; i < associatedAccounts.size(); i++) {
                    if (accountNickName.equals(associatedAccounts.get(i).getNickname())) {
                        accountNo = associatedAccounts.get(i).getAccountNo();
                        accLogo = associatedAccounts.get(i).getLogo();
                    }
                }
            }
            // Grouping commas are stripped before parsing, e.g. " 1,250.5 " becomes 1250.5 and
            // then "1250.50" after currencyType's name and a space. Locale.ENGLISH keeps '.' as
            // the decimal separator on any device locale. parseDouble throws NumberFormatException
            // on non-numeric text.
            String amountStr = amountInput.getText().toString().trim().replace(",", "");
            double amountAvail = Double.parseDouble(amountStr);
            String amountWithCurrency = currencyType.name() + " " + String.format(Locale.ENGLISH, "%.2f", amountAvail);
            if (ApiClient.getInstance().isPinEnabled()) {
                Intent intent = new Intent(this, ActPin.class);
                intent.putExtra("FromAccName", accountNickName);
                intent.putExtra("FromAccountNo", accountNo);
                intent.putExtra("amount", amountWithCurrency);
                intent.putExtra("logo", accLogo);

                // Fund transfers send the chosen bank, the typed account number and the holder
                // name from accountInput2.
                if (paymentType == MerchantType.Fund_transfer){
                    String bankName = bankSpinner.getSelectedItem().toString();
                    String accountNumber = accountNumberField.getText().toString();
                    String holderName = accountInput2.getText().toString();
                    intent.putExtra("type", MerchantType.Fund_transfer.name());
                    intent.putExtra("BenfBank", bankName);
                    intent.putExtra("BenfAcc", accountNumber);
                    intent.putExtra("BenfName", holderName);
                } else {
                    // Utility payments send utilityLayout's hint text as the label, next to the
                    // account number typed in accountInput.
                    if (paymentType == MerchantType.Utility_merchant){
                        String accountNumber = accountInput.getText().toString();
                        String title = utilityLayout.getHint().toString();
                        intent.putExtra("type", MerchantType.Utility_merchant.name());
                        intent.putExtra("UtilityLabelText", title);
                        intent.putExtra("UtilityAccNo", accountNumber);
                    } else {
                        // Every other payment type, not only Normal_merchant, is sent with type
                        // Normal_merchant and the payee name shown on screen.
                        intent.putExtra("To", payeeNameView.getText().toString());
                        intent.putExtra("type", MerchantType.Normal_merchant.name());
                    }
                }

                // 101 is used both as the security_type extra and as the request code that
                // ActPin's result comes back with.
                intent.putExtra("security_type", 101);
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * Every result is passed to super first. This override then reacts only to request code 1032.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1032) {
            if (resultCode == RESULT_OK) {
                // OK with feeEnabled or customerRequired set goes straight to
                // confirmSecurePayment; otherwise the PIN step runs next.
                if (feeEnabled || customerRequired) {
                    confirmSecurePayment();
                } else {
                    startPinVerification();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling re-enables submit so the user can try again; other result codes leave
                // the button as it is.
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * amountInput and submitButton are used only after super.onCreate. Both listeners are attached
     * only when amountInput is non-null, so submitButton gets no listener otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent reciveIntent = getIntent();
        utilityMerchantId = reciveIntent.getIntExtra("utility_merchant_id", 0);
        if (amountInput != null) {
            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the Done action triggers payment. Returning false leaves the event
                    // unconsumed, so the text view's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateInput()) {
                            if (feeEnabled || customerRequired) {
                                startPinVerification();
                            } else {
                                showPaymentSummary(ActPaymentLower.this, utilityMerchantId);
                            }
                        }
                    }
                    return false;
                }
            });
            // A submit tap follows the same validate-then-branch path as the Done key.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validateInput()) {
                        if (feeEnabled || customerRequired) {
                            startPinVerification();
                        } else {
                            showPaymentSummary(ActPaymentLower.this, utilityMerchantId);
                        }
                    }
                }
            });
        }
    }
}
