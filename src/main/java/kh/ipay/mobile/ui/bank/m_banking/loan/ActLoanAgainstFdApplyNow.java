/*
 * Shows a loan application form against one fixed deposit passed in by the previous screen. The
 * form shows the deposit's term, its allowed minimum and maximum amounts and a choice of repayment
 * type. onCreate reads the deposit, product, term and deposit-rate result from intent extras,
 * fills the views, then asks the loan-rate service for the product rate. totalRate, the sum of
 * that rate and the deposit rate, is the state shared between that asynchronous reply and the
 * apply button. The button checks the typed amount against the min and max extras and, if it
 * passes, openRepaymentPlan packs the form into an ApplyLoanRequest and opens the repayment plan
 * screen.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.ResponseCode;

import app.util.AmountFormatter;

import api.ResponseListener;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.ApplyLoanRequest;
import kh.ipay.mobile.models.bank.FixedDeposit;
import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.models.bank.LoanRate;
import kh.ipay.mobile.models.bank.ValidateTermResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActLoanAgainstFdApplyNow extends ActCommon
{
    TextView fdAccountView, termView, rateView, minAmountView, maxAmountView;
    TextView currencyView;
    Spinner paymentTypeSpinner;
    EditText amountInput;
    Button applyButton;
    /**
     * Array order matches the spinner positions; openRepaymentPlan indexes this array by the
     * selected position, so the shown label itself is sent as the payment type.
     */
    String[] paymentTypes = { "Maturity", "Monthly" };
    /**
     * The raw "term" extra: it is shown with "Months" removed, but the unstripped value is what
     * gets sent, with "M" appended.
     */
    String term;
    LoanProduct loanProduct;
    FixedDeposit fixedDeposit;
    ApplyLoanRequest applyRequest;
    LoanRate loanRate;
    ValidateTermResponse validateResponse;
    /**
     * Stays null until fetchLoanRate gets a successful reply; openRepaymentPlan tests it before
     * building a request.
     */
    Double totalRate;

    /**
     * The left action bar icon closes the screen; true is returned for any view.
     */
    public boolean actionBarClick(View v)
    {
        if (v.getId() == R.id.ivActionBarLeft)
        {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_loan_against_fd_apply_now);

        setupActionBar(getString(R.string.loan_products), R.drawable.back, true, 0, false);

        bindViews();

        // All four extras must be present: fixedDeposit and term are dereferenced right below and
        // validateResponse in the rate callback, so a missing one throws a NullPointerException.
        term = getIntent().getStringExtra("term");
        fixedDeposit = (FixedDeposit) getIntent().getSerializableExtra("fd");
        loanProduct = (LoanProduct) getIntent().getSerializableExtra("product");
        validateResponse = (ValidateTermResponse) getIntent().getSerializableExtra("fd_rate");

        fdAccountView.setText(
                fixedDeposit.getHideAcount() + " - " + fixedDeposit.getCurrency() + " " + AmountFormatter.format(fixedDeposit.getAmount()));
        // Only the word is removed, so "6 Months" displays as "6 " with its space kept.
        termView.setText(term.replace("Months", ""));
        currencyView.setText(fixedDeposit.getCurrency());

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, paymentTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentTypeSpinner.setAdapter(adapter);

        // The rate arrives asynchronously, so the min and max labels below are set before it
        // returns.
        fetchLoanRate();

        // The currency code is joined straight to the amount text with no space, unlike the error
        // messages further down.
        maxAmountView.setText(fixedDeposit.getCurrency() + getIntent().getStringExtra("max"));
        minAmountView.setText(fixedDeposit.getCurrency() + getIntent().getStringExtra("min"));

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (amountInput.getText().toString().isEmpty())
                {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.please_enter_amount));
                } else
                {
                    try
                    {
                        // Parsed only to reject non-numeric input; the value is discarded and
                        // parsed again in each comparison.
                        Double.parseDouble(amountInput.getText().toString());
                    } catch (NumberFormatException e)
                    {
                        amountInput.requestFocus();
                        amountInput.setError(getString(R.string.please_enter_amount));
                        return;
                    }
                    // The min and max extras are parsed on every click outside the try, so a
                    // non-numeric extra throws here. With min "100" and max "5000", an amount of
                    // "50" gets the minimum error, "6000" gets the maximum error, and "100" or
                    // "5000" pass because both comparisons are strict.
                    if (Double.parseDouble(getIntent().getStringExtra("min")) > Double.parseDouble(amountInput.getText().toString()))
                    {
                        amountInput.requestFocus();
                        amountInput.setError(getString(R.string.loan_anount_less_min_loan_amount) + " " + fixedDeposit.getCurrency() + " " + getIntent().getStringExtra("min"));
                    } else if (Double.parseDouble(getIntent().getStringExtra("max")) < Double.parseDouble(amountInput.getText().toString()))
                    {
                        amountInput.requestFocus();
                        amountInput.setError(
                                getString(R.string.loan_anount_more_max_loan_amount) + " " + fixedDeposit.getCurrency() + " " + getIntent().getStringExtra("max"));
                    } else
                    {
                        openRepaymentPlan();
                    }
                }
            }
        });
    }

    private void bindViews()
    {
        fdAccountView = findViewById(R.id.etFD);
        termView = findViewById(R.id.etTerm);
        paymentTypeSpinner = findViewById(R.id.spnPaymentType);
        rateView = findViewById(R.id.etRate);
        minAmountView = findViewById(R.id.tvMin);
        maxAmountView = findViewById(R.id.tvMax);
        currencyView = findViewById(R.id.tvCurrency);
        amountInput = findViewById(R.id.etAmount);
        applyButton = findViewById(R.id.btnApplyNow);
    }

    /**
     * Sends a GET to the loan-rate path under the configured base URL with the device id; the
     * progress indicator stays up until the callback runs.
     */
    private void fetchLoanRate()
    {
        final String url = AppContext.getConfig().getLoanAgainstFdBaseUrl() + "/IPAY_LOAN_AGAINST_FD/loan-rate";

        final String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        AppContext.getApiClient(this).get(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode)
            {
                showProgress(false);

                if (statusCode == 200)
                {
                    IpayResponseObject ipayResponse = new JsonMapper().fromJson(response, IpayResponseObject.class);
                    // The nested response object is turned back into text with toString and parsed
                    // again as a LoanRate.
                    if (ResponseCode.success.matches(ipayResponse.getResponseCode()))
                    {
                        JsonMapper jsonMapper = new JsonMapper();
                        loanRate = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), LoanRate.class);

                        // Example: a loan rate of "2.5" and a deposit rate of "4.0" give 6.5,
                        // shown as "6.5%".
                        Double fdRate = Double.parseDouble(validateResponse.getFdRate());

                        // loan rate is the product rate on top of the fixed deposit rate
                        totalRate = (Double.parseDouble(loanRate.getRate()) + fdRate);

                        rateView.setText(totalRate + "%");

                    } else
                    {
                        // On a failure code the body is read as an IpayError; error code "504"
                        // shows a connection dialog through showErrorIfSessionActive, otherwise
                        // the server's message or a generic server error is shown.
                        IpayError ipayError = new JsonMapper().fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504"))
                        {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else
                        {
                            if (ipayError.getErrorMessage() != null)
                            {
                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else
                            {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                } else
                {
                    // Any HTTP status other than 200 shows the generic server error without
                    // reading the body.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    private void openRepaymentPlan()
    {
        // build the loan request and open the repayment plan with it
        if (totalRate == null)
        {
            // The rate is only requested again here; no request is built, so the user has to press
            // apply again once the rate has arrived.
            fetchLoanRate();
            return;
        }
        applyRequest = new ApplyLoanRequest();
        applyRequest.setLoanAmount(amountInput.getText().toString());
        applyRequest.setCcy(fixedDeposit.getCurrency());
        // The masked account goes in fdAccount and the plain account in fixedDepositId.
        applyRequest.setFdAccount(fixedDeposit.getHideAcount());
        applyRequest.setFixedDepositId(fixedDeposit.getPlainAccount());
        applyRequest.setTerm(term + "M");
        // String.valueOf gives the same text shown in rateView, without the percent sign.
        applyRequest.setRate(String.valueOf(totalRate));
        applyRequest.setPaymentType(paymentTypes[paymentTypeSpinner.getSelectedItemPosition()]);
        applyRequest.setFdReference(fixedDeposit.getArrangementID());
        applyRequest.setFdAmount(fixedDeposit.getAmount());

        Intent intent = new Intent(this, ActLoanAgainstFdRepaymentPlan.class);
        // The request and product travel as extras under the keys "request" and "product".
        intent.putExtra("request", applyRequest);
        intent.putExtra("product", loanProduct);
        startActivity(intent);
    }
}
