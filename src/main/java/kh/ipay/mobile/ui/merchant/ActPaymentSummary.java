/*
 * Shows a payment confirmation before the payment is made, filled from a serialized PaymentSummary
 * passed in the summary extra. It chooses a logo from the summary or from the payment type, lists
 * payer and payee details, and shows the amount. It adds the fee and a KYC notice only when the
 * summary calls for them. The caller gets RESULT_OK on confirm or RESULT_CANCELED on close, and
 * back is ignored so one of the two must be chosen.
 */
package kh.ipay.mobile.ui.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Objects;

import app.merchant.MerchantType;

import app.util.AmountFormatter;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.payment.PaymentSummary;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.util.entity.RoundedImageView;

import image.ImageLoader;

import androidx.core.content.ContextCompat;

public class ActPaymentSummary extends ActCommon {

    // Views
    private TextView fromText, senderAccNameText, senderAccText, toText, receiverNameText, receiverAccText, amountLabelText, amountText, feeText, kycMessageText, paymentTypeText;
    private LinearLayout buttonsLayout, feeLayout;
    private LinearLayout popupLayout;
    private RoundedImageView logoImage;
    private ImageView closeImage;

    private void bindViews() {
        logoImage           = findViewById(R.id.ivLogo);
        closeImage          = findViewById(R.id.ivClose);
        paymentTypeText     = findViewById(R.id.tvPaymentType);
        fromText            = findViewById(R.id.tvFrom);
        senderAccNameText   = findViewById(R.id.tvSenderAccName);
        senderAccText       = findViewById(R.id.tvSenderAcc);
        toText              = findViewById(R.id.tvTo);
        receiverNameText    = findViewById(R.id.tvReceiverName);
        receiverAccText     = findViewById(R.id.tvReceiverAcc);
        amountLabelText     = findViewById(R.id.lblAmount);
        amountText          = findViewById(R.id.tvAmount);
        buttonsLayout       = findViewById(R.id.lytButtons);
        popupLayout         = findViewById(R.id.popup);
        kycMessageText      = findViewById(R.id.tvBkongKycMsg);
        feeLayout           = findViewById(R.id.lytFee);
        feeText             = findViewById(R.id.tvFee);
    }

    /**
     * If the summary extra is absent, nothing is filled and the layout keeps its defaults.
     * getExtras must not be null.
     */
    private void showSummary() {
        if (getIntent().getExtras().containsKey("summary")) {
            PaymentSummary summary = (PaymentSummary) getIntent().getSerializableExtra("summary");
            // A null or empty logo falls back to a bundled drawable. The payment type is matched
            // against the MerchantType constant names, and any other type gets the avatar.
            // getPaymentType must be non-null here.
            if (summary.getLogo() == null || summary.getLogo().isEmpty()) {
                if (summary.getPaymentType().equals(MerchantType.Fund_transfer.name())) {
                    logoImage.setImageDrawable(ContextCompat.getDrawable(this,
                            R.drawable.send_money_ic));
                }
                else if (summary.getPaymentType().equals(MerchantType.Normal_merchant.name())) {
                    logoImage.setImageDrawable(ContextCompat.getDrawable(this,
                            R.drawable.merchant_icon));
                }
                else{
                    logoImage.setImageDrawable(ContextCompat.getDrawable(this,
                            R.drawable.profile_avatar));
                }

            }
            else {
                // A non-empty logo is loaded asynchronously into the rounded view.
                ImageLoader.with(this).load(summary.getLogo()).into(logoImage);
            }
            paymentTypeText.setText(summary.getPaymentTitle());
            senderAccNameText.setText(summary.getPayerBankAccName());
            senderAccText.setText(summary.getPayerBankAcc());
            receiverNameText.setText(summary.getPayeeName());
            // An empty payee account hides the row; getPayeeAccNo must be non-null because equals
            // is called on it.
            if(summary.getPayeeAccNo().equals("")){
                receiverAccText.setVisibility(View.GONE);
            }else{
                receiverAccText.setVisibility(View.VISIBLE);
                receiverAccText.setText(summary.getPayeeAccNo());
            }

            // The fee uses the same currency, space and amount format as the total.
            if(summary.isShouldShowFee()){
                feeLayout.setVisibility(View.VISIBLE);
                String amount = AmountFormatter.format(summary.getFeeAmount());
                feeText.setText(MessageFormat.format("{0} {1}", summary.getCurrencyType(), amount));
            }else{
                feeLayout.setVisibility(View.GONE);
            }

            // The KYC notice stays hidden for a null status, "FULL_KYC" or "1". Any other status
            // shows it only if a message exists.
            if(summary.getKycStatus() == null || Objects.equals(summary.getKycStatus(), "FULL_KYC") || Objects.equals(summary.getKycStatus(), "1")){
                kycMessageText.setVisibility(View.GONE);
            } else {
                kycMessageText.setVisibility(View.VISIBLE);
                if (summary.getKycMessage() != null) {
                    kycMessageText.setText(summary.getKycMessage());
                } else {
                    kycMessageText.setVisibility(View.GONE);
                }
            }

            String amount = AmountFormatter.format(summary.getAmount());
            amountText.setText(MessageFormat.format("{0} {1}", summary.getCurrencyType(), amount));
        }
    }

    /**
     * An empty Intent is passed, so the caller reads only the result code.
     */
    public void btnConfirmedClick(View view) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public void ivCloseClick(View view) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Not calling super means the back button neither finishes the activity nor sets a result.
     */
    @Override
    public void onBackPressed() {
        // Disabled back
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_payment_summary);
        bindViews();
        showSummary();
    }
}
