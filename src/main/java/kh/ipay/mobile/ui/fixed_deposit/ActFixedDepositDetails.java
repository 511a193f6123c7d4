/*
 * Shows one fixed deposit, parsed with Gson from the JSON string in the selectedFD extra and kept
 * in fixedDeposit, and offers two actions. Close opens ActFdCloseConfirm with the deposit's
 * reference and account as extras. Change condition passes the whole object to
 * ActChangeFdCondition for a result, and any result returned here finishes this screen. onCreate
 * binds views, fills them, and only then wires the listeners, which read fixedDeposit when
 * clicked.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.MessageFormat;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositResponse;
import kh.ipay.mobile.ui.common.ActCommon;

import app.util.AmountFormatter;
import app.util.DateFormats;

public class ActFixedDepositDetails extends ActCommon {

    private TextView referenceText, accountNumberText, amountText, termText, interestRateText, startDateText, maturityDateLabel, maturityDateText,
            interestTypeText, rolloverText, interestTaxText, principalAccountText, interestAccountText, channelText, closeButton, maturityTopInfoText;
    private Button changeConditionButton;
    private LinearLayout maturityInfoLayout;
    /**
     * Set once by populateDetails; both click handlers read it, so listeners are attached only
     * after it has been parsed.
     */
    private FixedDepositResponse fixedDeposit;

    private void bindViews() {
        referenceText = findViewById(R.id.tvReference);
        accountNumberText = findViewById(R.id.tvAccNo);
        amountText = findViewById(R.id.tvFdAmount);
        termText = findViewById(R.id.tvTerm);
        interestRateText = findViewById(R.id.tvIntRate);
        startDateText = findViewById(R.id.tvStartDate);
        maturityDateLabel = findViewById(R.id.lblMaturityDate);
        maturityDateText = findViewById(R.id.tvMaturityDate);
        interestTypeText = findViewById(R.id.tvIntType);
        rolloverText = findViewById(R.id.tvRollover);
        interestTaxText = findViewById(R.id.tvIntTax);
        principalAccountText = findViewById(R.id.tvPCA);
        interestAccountText = findViewById(R.id.tvICA);
        channelText = findViewById(R.id.tvOpenedVia);
        closeButton = findViewById(R.id.btnCloseFD);
        changeConditionButton = findViewById(R.id.btnChangeFdCondition);
        maturityInfoLayout = findViewById(R.id.lytMaturityInfo);
        maturityTopInfoText = findViewById(R.id.tvMaturityDateTopInfo);
    }

    private void setupClickListeners() {

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActFixedDepositDetails.this, ActFdCloseConfirm.class);
                intent.putExtra("reference", fixedDeposit.getFdReference());
                intent.putExtra("account", fixedDeposit.getAccount());
                startActivity(intent);
            }
        });


        changeConditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActFixedDepositDetails.this, ActChangeFdCondition.class);
                intent.putExtra("selectedFixedDeposit", fixedDeposit);
                startActivityForResult(intent, 1);
            }
        });

    }

    private void populateDetails() {

        Gson objectMapper = new Gson();
        // Gson returns null for a missing extra, and the first getter call below would then throw,
        // so the extra must hold a deposit JSON object.
        fixedDeposit = objectMapper.fromJson(getIntent().getStringExtra("selectedFD"), FixedDepositResponse.class);

        referenceText.setText(fixedDeposit.getFdReference());
        accountNumberText.setText(fixedDeposit.getAccount());
        amountText.setText(MessageFormat.format("{0} {1}", fixedDeposit.getCurrency(), AmountFormatter.format(fixedDeposit.getAmount())));

        String term = fixedDeposit.getTerm();
        // Keeps only digits, so a term such as "12M" or "12 months" shows as "12".
        term = term.replaceAll("[^\\d]", "");

        termText.setText(term);
        // Appends a percent sign, so "4.5" shows as "4.5%". Dates below are converted from
        // yyyy-MM-dd to dd/MM/yyyy.
        interestRateText.setText(String.format("%s%%", fixedDeposit.getInterestRate()));
        startDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", fixedDeposit.getValueDate()));

        // ROLLOVER and ROLLOVER-PI show the renewal date and MATURITY shows the maturity date. Any
        // other type leaves the label and date as the layout set them, and a null type throws.
        if (fixedDeposit.getMaturityType().equalsIgnoreCase("ROLLOVER") || fixedDeposit.getMaturityType().equalsIgnoreCase("ROLLOVER-PI")) {
            maturityDateLabel.setText(getString(R.string.renewal_date));
            maturityDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", fixedDeposit.getRenewalDate()));
        } else if (fixedDeposit.getMaturityType().equalsIgnoreCase("MATURITY")) {
            maturityDateLabel.setText(getString(R.string.maturity_date));
            maturityDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", fixedDeposit.getMaturityDate()));
        }

        interestTypeText.setText(fixedDeposit.getInterestPayType());
        rolloverText.setText(fixedDeposit.getRollover());
        interestTaxText.setText(MessageFormat.format("{0} {1}", fixedDeposit.getCurrency(), AmountFormatter.format(fixedDeposit.getInterestAfterTax())));
        principalAccountText.setText(fixedDeposit.getPrincipalCreditAccount());
        interestAccountText.setText(fixedDeposit.getInterestCreditAccount());
        channelText.setText(fixedDeposit.getChannel());

        // Constant-first comparisons let a null update type fall through every branch, leaving the
        // button and info layout as the layout set them. PENDING hides the button and shows the
        // maturity date, or the renewal date when the maturity date is blank.
        if ("NO".equalsIgnoreCase(fixedDeposit.getUpdateRolloverType())) {
            changeConditionButton.setVisibility(View.GONE);
        } else if ("YES".equalsIgnoreCase(fixedDeposit.getUpdateRolloverType())) {
            changeConditionButton.setVisibility(View.VISIBLE);
        } else if ("PENDING".equalsIgnoreCase(fixedDeposit.getUpdateRolloverType())) {
            changeConditionButton.setVisibility(View.GONE);
            maturityInfoLayout.setVisibility(View.VISIBLE);
            maturityTopInfoText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", isBlank(fixedDeposit.getMaturityDate()) ? fixedDeposit.getRenewalDate() : fixedDeposit.getMaturityDate()));
        }

        // Only an explicit YES shows the close button; null or any other value hides it.
        if ("YES".equalsIgnoreCase(fixedDeposit.getCloseApplicable())) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }


    }


    /**
     * Only the left action-bar icon acts, going back; true is returned for every view.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) onBackPressed();
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on every result regardless of request or result code. Returning from the
        // change-condition screen, request code 1, therefore always closes this screen too.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_fixed_deposit_details);
        setupActionBar(getString(R.string.fd_details), R.drawable.back, true, 0, false);
        bindViews();
        populateDetails();
        setupClickListeners();
    }
}
