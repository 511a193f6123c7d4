/*
 * Shows one loan application passed in as the "application" extra and lets the user withdraw it
 * while it is pending. onCreate sets the reference number and a status label, colour and withdraw
 * area from the status letter, then fetches the full record by id to fill the detail fields.
 * Status and withdraw both use the intent copy, while the fetched record fills only the detail
 * views. Withdraw posts a cancel request with the reference and current status. On response code
 * "000" a success dialog is shown with requestCode, and onActivityResult finishes the activity
 * when that code comes back.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import api.ResponseListener;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.LoanAgainstFDCancelRequest;
import kh.ipay.mobile.models.bank.LoanApplication;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActLoanAgainstFdLoanApplication extends ActCommon
{
    TextView refNoView, statusView;
    RelativeLayout withdrawLayout;
    TextView fdView, termView, rateView, amountView, refNoView2;
    Button withdrawButton, closeButton;
    LoanApplication loanApplication;
    /**
     * Given to the success dialog and matched in onActivityResult. Connection dialogs get 504
     * instead, so a result carrying that code does not close the screen.
     */
    private static int requestCode = 1;

    public boolean actionBarClick(View v)
    {
        if (v.getId() == R.id.ivActionBarLeft)
        {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked: any result with code 1 closes the screen, whatever its
        // resultCode.
        if (requestCode == ActLoanAgainstFdLoanApplication.requestCode)
        {
            finish();
        }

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

        setContentView(R.layout.act_loan_against_fd_loan_application);

        setupActionBar(getString(R.string.loan_application), R.drawable.back, true, 0, false);

        bindViews();

        // The extra must be present: its fields are read right below, so a missing extra throws a
        // NullPointerException.
        loanApplication = (LoanApplication) getIntent().getSerializableExtra("application");

        refNoView.setText(loanApplication.getIpayRefNo());

        // only a pending application can be withdrawn
        if (loanApplication.getStatus().equalsIgnoreCase("P"))
        {
            // Status letters are compared ignoring case: "P" shows pending in orange with the
            // withdraw area visible, while "A", "R" and "C" hide that area.
            statusView.setText(getString(R.string.pending_status));
            statusView.setTextColor(getResources().getColor(R.color.orange));
            withdrawLayout.setVisibility(View.VISIBLE);
        } else if (loanApplication.getStatus().equalsIgnoreCase("A"))
        {
            statusView.setText(getString(R.string.approved));
            statusView.setTextColor(getResources().getColor(R.color.light_green));
            withdrawLayout.setVisibility(View.GONE);
        } else if (loanApplication.getStatus().equalsIgnoreCase("R"))
        {
            statusView.setText(getString(R.string.rejected));
            statusView.setTextColor(getResources().getColor(R.color.light_red));
            withdrawLayout.setVisibility(View.GONE);
        } else if (loanApplication.getStatus().equalsIgnoreCase("c"))
        {
            // A status outside P, A, R and C matches no branch, so the status text, colour and
            // withdraw area keep their layout defaults.
            statusView.setText(getString(R.string.withdrawn));
            statusView.setTextColor(getResources().getColor(R.color.light_red));
            withdrawLayout.setVisibility(View.GONE);
        }

        // The numeric id is turned into a string and becomes the last path segment of the request
        // URL.
        fetchApplication(String.valueOf(loanApplication.getId()));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                withdrawApplication();
            }
        });
    }

    private void bindViews()
    {
        refNoView = findViewById(R.id.tvRefNo);
        statusView = findViewById(R.id.tvStatus);

        withdrawLayout = findViewById(R.id.lytWithdraw);

        fdView = findViewById(R.id.etFD);
        termView = findViewById(R.id.etTerm);
        rateView = findViewById(R.id.etRate);
        amountView = findViewById(R.id.tvAmount);
        // Bound to the payment-type view; fetchApplication writes the payment type into it.
        refNoView2 = findViewById(R.id.tvPaymentType);

        withdrawButton = findViewById(R.id.btnWithdraw);
        closeButton = findViewById(R.id.btnClose);
    }

    /**
     * Sends a GET to the configured application URL plus "/" and the id, with the device id, and
     * fills the detail views from a successful reply.
     */
    private void fetchApplication(String id)
    {
        final String url = AppContext.getConfig().getLoanApplicationUrl() + "/" + id;

        final String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        AppContext.getApiClient(this).get(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode)
            {
                showProgress(false);

                if (statusCode == 200)
                {
                    IpayResponseObject ipayResponseObject = new JsonMapper().fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode()))
                    {
                        // This local shadows the field of the same name, so the field keeps the
                        // intent copy that withdrawApplication later reads.
                        LoanApplication loanApplication = new JsonMapper().fromJson(ipayResponseObject.getResponseObject().toString(), LoanApplication.class);

                        fdView.setText(loanApplication.getFixedDeposit());
                        // Every "M" becomes a space, so a term of "12M" displays as "12 ".
                        termView.setText(loanApplication.getLoanTerm().replace("M", " "));
                        rateView.setText(loanApplication.getLoanRate() + "%");
                        amountView.setText(loanApplication.getCurrencyType() + " " + loanApplication.getRequestedAmount());
                        refNoView2.setText(loanApplication.getPaymentType());

                    } else
                    {
                        // Error handling matches the other calls: error code "504" opens a
                        // connection dialog, otherwise the server message or a generic server
                        // error is shown.
                        IpayError ipayError = new JsonMapper().fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504"))
                        {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null)
                        {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else
                        {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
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

    /**
     * The cancel request is built from the intent copy of the application: its reference number
     * and its status letter sent unchanged, for example "P".
     */
    private void withdrawApplication()
    {
        final LoanAgainstFDCancelRequest request = new LoanAgainstFDCancelRequest();
        request.setIpayReference(loanApplication.getIpayRefNo());
        request.setStatus(loanApplication.getStatus());

        final String url = AppContext.getConfig().getLoanCancelUrl();

        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        // Unlike the GET in fetchApplication, this POST passes an explicit NORMAL priority.
        AppContext.getApiClient(this).post(request, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode)
            {
                showProgress(false);

                if (statusCode == 200)
                {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
                    // Success is tested here by exact comparison with "000", while
                    // fetchApplication uses ResponseCode.success.matches.
                    if ((ipayResponse.getResponseCode()).equals("000"))
                    {
                        // the dialog result comes back in onActivityResult, which closes this screen
                        showErrorIfSessionActive(getString(R.string.success), getString(R.string.loan_application_withdraw_success), DialogType.SUCCESS, requestCode, getString(R.string.err_continue));
                    } else
                    {
                        IpayError ipayError = new JsonMapper().fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504"))
                        {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null)
                        {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else
                        {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else
                {
                    // A non-200 HTTP status shows the generic server error and leaves the screen
                    // open.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }
}
