/*
 * Shows one loan's details and lets the user either pay it or open its repayment schedule.
 * onCreate reads the Loan from the "loan" intent extra, binds the views and at once calls
 * loadLoanDetails, whose GET response fills the text views. Pay Now chains two POSTs: validateLoan
 * stores validateResponse and hands it to validateLoanTransaction, which stores
 * creditAccountResponse and opens the next screen. All three callbacks handle errors the same way:
 * error code "504" shows a connection dialog, a non-null error message is shown as is, and
 * anything else, including a non-200 HTTP status, shows the generic server error.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import json.JsonMapper;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Loan;
import kh.ipay.mobile.models.bank.LoanCreditAccountResponse;
import kh.ipay.mobile.models.bank.LoanDetails;
import kh.ipay.mobile.models.bank.LoanTransactionValidateBMReq;
import kh.ipay.mobile.models.bank.LoanValidateBMRequest;
import kh.ipay.mobile.models.bank.LoanValidateResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import app.merchant.MerchantType;

import network.RequestPriority;
import network.ResponseCode;

import app.util.AmountFormatter;

/**
 * Holds the loan passed in by the caller plus the server responses gathered while loading and
 * validating it; the views are filled only after loadLoanDetails succeeds.
 */
public class ActLoanProductDetail extends ActCommon {
    private final kh.ipay.mobile.AppContext appContext = new kh.ipay.mobile.AppContext();
    TextView loanIdView;
    TextView startDateView;
    TextView amountView;
    TextView termView;
    TextView remainingTermView;
    TextView dueDateView;
    TextView monthlyPaymentView;
    TextView balanceView;
    TextView dueInstallmentView;
    TextView penaltyChargeView;

    /**
     * Set once in onCreate from the intent; every request reads its id or currency, so it must be
     * non-null before any of them runs.
     */
    Loan loan;
    /**
     * Assigned only when the detail request succeeds; until then it stays null.
     */
    LoanDetails loanDetails;

    Button repaymentScheduleButton;
    Button payNowButton;

    /**
     * Written by validateLoanTransaction on success and read right away to build the next screen's
     * extras.
     */
    LoanCreditAccountResponse creditAccountResponse;
    /**
     * Written by validateLoan before it hands the same object to validateLoanTransaction.
     */
    LoanValidateResponse validateResponse;

    /**
     * Check if loan can be paid or not
     * Then go to payment or to the repayment schedule
     * @param validateResult: validate response from the previous request
     */

    private void validateLoanTransaction(LoanValidateResponse validateResult, boolean toPayment){
        // The loan number, amount and currency come from the earlier validate response, not from
        // the loan field, so the amount sent is the one the server returned.
        LoanTransactionValidateBMReq request = new LoanTransactionValidateBMReq();
        request.setLoanNumber(validateResult.getLoanNumber());
        request.setTxnAmount(validateResult.getAmount());
        request.setTxnCurrency(validateResult.getLoanCurrency());
        String url = appContext.getUrlConfig().getLoanTransactionValidateUrl();
        // The device signature serves as the access token for this request, as in the other two
        // requests.
        String accessToken = DeviceInfo.getSignature(this);
        // The spinner stays visible until the callback hides it, which it does first, before any
        // branch.
        showProgress(true);
        appContext.getRequestManager(this).postRequest(request,
                url,
                accessToken,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if(responseCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                            // Success here is the literal "000", while loadLoanDetails tests
                            // ResponseCode.success instead.
                            if (ipayResponseObject.getResponseCode().equals("000")){
                                creditAccountResponse = mapper.fromObject(ipayResponseObject.getResponseObject(),LoanCreditAccountResponse.class);
                                Intent intent;

                                // In the shown code only validateLoan(true) from Pay Now reaches
                                // this, so the payment branch is the one taken; the false branch
                                // would open the schedule with both responses attached.
                                if (toPayment){
                                    // Devices on API level 23 or higher get ActPayment; older ones
                                    // get ActPaymentLower, with identical extras either way.
                                    if(Build.VERSION.SDK_INT >= 23) {
                                        intent = new Intent(ActLoanProductDetail.this, ActPayment.class);
                                    } else {
                                        intent = new Intent(ActLoanProductDetail.this, ActPaymentLower.class);
                                    }
                                    intent.putExtra("payee_type",MerchantType.Loan_against_FD_repayment.name());
                                    // Both currency extras carry the same loan currency, so the
                                    // payment screen offers a single currency.
                                    intent.putExtra("currencies",creditAccountResponse.getLoanCurrency());
                                    intent.putExtra("currencyType",creditAccountResponse.getLoanCurrency());
                                    // The amount comes from the validate response of the first
                                    // call, which is also the amount this request validated.
                                    intent.putExtra("amount", validateResult.getAmount());
                                    intent.putExtra("credit_acc",creditAccountResponse.getSettlementAcc());
                                    intent.putExtra("loan_no",loan.getLoanId());
                                    intent.putExtra("name", "Example Microfinance Ltd.");
                                } else {
                                    intent = new Intent(ActLoanProductDetail.this, ActRepaymentSchedule.class);
                                    intent.putExtra("loan",loan);
                                    intent.putExtra("accountResponse",creditAccountResponse);
                                    intent.putExtra("validateResponse",validateResult);
                                }
                                // Returning here skips the generic server error at the end of the
                                // callback.
                                startActivity(intent);
                                return;
                            }
                            else {
                                // On failure the response object is turned back into JSON text and
                                // parsed as an error.
                                IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                                // The code is compared ignoring case; a "504" means a connection
                                // failure and gets its own dialog.
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION, 504, getString(R.string.close));
                                    return;
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                    return;
                                }
                            }
                        }
                        // Reached for a non-200 status, or for a failed response whose code is not
                        // "504" and whose message is null.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                },
                RequestPriority.NORMAL);
    }

    /**
     * Check if loan is existed or not for further payment
     */

    private void validateLoan(boolean toPayment){
        // The request uses the loan's own id and currency; its result decides the amount used in
        // the second step.
        LoanValidateBMRequest request = new LoanValidateBMRequest();
        request.setLoanNumber(loan.getLoanId());
        request.setTxnCurrency(loan.getLoanCurrency());
        String url = appContext.getUrlConfig().getLoanValidateUrl();
        String accessToken = DeviceInfo.getSignature(this);
        showProgress(true);
        appContext.getRequestManager(this).postRequest(request,
                url,
                accessToken,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if(responseCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                            if (ipayResponseObject.getResponseCode().equals("000")){
                                validateResponse = mapper.fromObject(ipayResponseObject.getResponseObject(),LoanValidateResponse.class);
                                // Only a successful validation starts the second request, passing
                                // the toPayment choice on unchanged.
                                validateLoanTransaction(validateResponse, toPayment);
                                return;
                            }
                            else {
                                IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION, 504, getString(R.string.close));
                                    return;
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                    return;
                                }
                            }
                        }
                        // Same fallback as the other callbacks: any case not handled above ends
                        // with the generic server error.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                },
                RequestPriority.NORMAL);
    }

    /**
     * Load loan detail to show on the view
     */
    private void loadLoanDetails(){
        // The path is built from the loan id, so an id of "L123" gives the loan base URL followed
        // by "/L123/detail".
        String url = appContext.getUrlConfig().getLoanUrl() + "/" + loan.getLoanId() + "/detail";
        String accessToken = DeviceInfo.getSignature(this);

        showProgress(true);
        // A GET with no body and no priority argument, unlike the two POSTs, which pass
        // RequestPriority.NORMAL.
        appContext.getRequestManager(this).getRequest(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                showProgress(false);
                if (responseCode == 200){
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);

                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        // Parsed from the response object's string form, whereas the validate
                        // calls map the object directly with fromObject.
                        loanDetails = mapper.fromJson(ipayResponseObject.getResponseObject().toString(),LoanDetails.class);
                        loanIdView.setText(loan.getLoanId());
                        startDateView.setText(loanDetails.getStartDate());
                        // The total amount comes from the loan passed in, while the monthly
                        // payment and balance come from the fetched details; all three are
                        // prefixed with the loan currency.
                        amountView.setText(loan.getLoanCurrency() + " " + AmountFormatter.format(loan.getAmount()));
                        termView.setText(loanDetails.getTerm());
                        remainingTermView.setText(loanDetails.getTermRemain());
                        dueDateView.setText(loanDetails.getDueDate());
                        monthlyPaymentView.setText(loan.getLoanCurrency() + " " +  AmountFormatter.format(loanDetails.getMonthlyPayment()));
                        balanceView.setText(loan.getLoanCurrency() + " " + AmountFormatter.format(loanDetails.getRemainBalance()));

                        // A due installment that is null or numerically zero shows "N/A". For
                        // example, "0.00" gives "N/A" and "12.5" gives the currency followed by
                        // "12.5" formatted with AmountFormatter. A
                        // string that is not a number throws NumberFormatException.
                        if (loanDetails.getDueInstallment() != null &&
                                Double.parseDouble(loanDetails.getDueInstallment()) != 0) {
                            dueInstallmentView.setText(loan.getLoanCurrency() + " " + AmountFormatter.format(loanDetails.getDueInstallment()));
                        } else {
                            dueInstallmentView.setText("N/A");
                        }
                        // The penalty charge follows the same null-or-zero rule as the due
                        // installment above.
                        if (loanDetails.getPenaltyCharge() != null &&
                                Double.parseDouble(loanDetails.getPenaltyCharge()) != 0) {
                            penaltyChargeView.setText(loan.getLoanCurrency() + " " + AmountFormatter.format(loanDetails.getPenaltyCharge()));
                        } else {
                            penaltyChargeView.setText("N/A");
                        }
                        // Returning after a successful fill keeps the generic error below from
                        // showing.
                        return;
                    } else {
                        IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }
                }

                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Must run after setContentView, since findViewById looks in the layout set there, and before
     * onCreate attaches click listeners to the two buttons.
     */
    private void bindViews() {
        loanIdView = (TextView) findViewById(R.id.tvLoanID);
        startDateView = (TextView) findViewById(R.id.tvStartDate);
        amountView = (TextView) findViewById(R.id.tvLoanAmount);
        termView = (TextView) findViewById(R.id.tvLoanTerm);
        remainingTermView = (TextView) findViewById(R.id.tvLoanRemainingTerm);
        dueDateView = (TextView) findViewById(R.id.tvDueDate);
        monthlyPaymentView = (TextView) findViewById(R.id.tvMonthlyPayment);
        balanceView = (TextView) findViewById(R.id.tvBalance);
        dueInstallmentView = (TextView) findViewById(R.id.tvDueInstallment);
        penaltyChargeView = (TextView) findViewById(R.id.tvPenaltyChargers);
        repaymentScheduleButton = (Button) findViewById(R.id.btnRepaymentSchedule);
        payNowButton = (Button) findViewById(R.id.btnPayNow);
    }

    /**
     * Only the left action-bar icon closes the screen; the method returns true for every view,
     * including ones it ignores.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    /**
     * After the default back handling, finish is called explicitly so the activity ends.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The order matters: the layout, then the views, then the loan extra, then the detail request
     * that reads both the views and the loan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_loan_product_detail);
        setupActionBar(getString(R.string.loan_products), R.drawable.back, true, 0, false);
        bindViews();
        // The caller must put a Serializable Loan under "loan", because loadLoanDetails calls
        // loan.getLoanId() on the next line.
        loan = (Loan) getIntent().getSerializableExtra("loan");
        loadLoanDetails();
        // The schedule button passes only the loan, without the credit account or validate
        // responses.
        repaymentScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActLoanProductDetail.this, ActRepaymentSchedule.class);
                intent.putExtra("loan",loan);
                startActivity(intent);
            }
        });
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the two-step validation, which ends on the payment screen if both
                // requests succeed.
                validateLoan(true);
            }
        });
    }
}
