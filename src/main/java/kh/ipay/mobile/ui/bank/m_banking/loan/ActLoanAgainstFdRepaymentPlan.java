/*
 * Shows an estimated repayment plan for a loan secured by a fixed deposit. It reads the loan
 * application and product from the launching intent, copies the application's rate, amount,
 * currency, term, payment type and deposit id into a schedule request, and posts it to the
 * repayment-plan endpoint. The payment type decides which of two layouts is visible. When the
 * reply arrives, the same type decides which set of text views gets the currency and the formatted
 * amounts. The parsed plan is kept in a field and forwarded, with the application and product, to
 * the agreement screen when Next is pressed.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AmountFormatter;

import api.ResponseListener;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.ApplyLoanRequest;
import kh.ipay.mobile.models.bank.LoanAgainstFDPaymentInScheduleRequest;
import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.models.bank.RePaymentPlan;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActLoanAgainstFdRepaymentPlan extends ActCommon {


    /**
     * Two parallel sets of amount views: the monthly set is filled when the payment type is
     * "Monthly" and the maturity set when it is "Maturity", so at most one set ever receives text.
     */
    TextView totalMonthlyPayment, monthlyFee, monthlyInterest, monthlyPayment,totalMaturityPayment,processingFee,maturityInterest,maturityPayment;
    LinearLayout maturityLayout,monthlyLayout;
    /**
     * The maturity labels are bound to tvCurrency1 to tvCurrency4 and the monthly labels to
     * tvCurrency5 to tvCurrency8; each shows the application's currency code.
     */
    TextView maturityCurrency1,maturityCurrency2,maturityCurrency3,maturityCurrency4,monthlyCurrency1,monthlyCurrency2,monthlyCurrency3,monthlyCurrency4;
    Button nextButton;


    ApplyLoanRequest applyRequest;
    LoanProduct loanProduct;
    /**
     * Stays null until a successful reply is parsed. Next forwards whatever it holds, so a tap
     * before the reply, or after an error reply, passes null under "rePaymentPlan".
     */
    RePaymentPlan repaymentPlan;
    LoanAgainstFDPaymentInScheduleRequest paymentScheduleRequest;

    /**
     * Sends paymentScheduleRequest, so onCreate must build it first. The progress indicator stays
     * up until the callback hides it on every branch.
     */
    private void loadRepaymentPlan() {
        String url = AppContext.getEndpoints().getLoanRepaymentPlanUrl();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        AppContext.getApiClient(this).requestRepaymentPlan(paymentScheduleRequest, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String message, int responseCode) {
                // Status 200, 201 and 202 count as a transport success, and the body's own
                // response code then chooses between plan and error. Any other status only shows
                // the generic server error.
                if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
                    showProgress(false);

                    JsonMapper mapper = new JsonMapper();
                    final IpayResponseObject responseObject = mapper.fromJson(message, IpayResponseObject.class);

                    // On success the response object's payload is turned back into a string and
                    // parsed a second time as a RePaymentPlan.
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        repaymentPlan=mapper.fromJson(responseObject.getResponseObject().toString(), RePaymentPlan.class);

                        // This is the same case-insensitive test as in onCreate, so "MATURITY"
                        // also matches. A type that is neither value leaves both sets blank,
                        // although the plan is still stored for Next.
                        if (applyRequest.getPaymentType().equalsIgnoreCase("Maturity")){

                            maturityCurrency1.setText(applyRequest.getCcy());
                            maturityCurrency2.setText(applyRequest.getCcy());
                            maturityCurrency3.setText(applyRequest.getCcy());
                            maturityCurrency4.setText(applyRequest.getCcy());

                            // In the maturity layout the plan's principal fills the payment line
                            // and its fee fills the processing fee. The monthly branch below maps
                            // the same four plan fields in the same order.
                            maturityPayment.setText(AmountFormatter.format(repaymentPlan.getMonthlyPrinciple()));
                            maturityInterest.setText(AmountFormatter.format(repaymentPlan.getMonthlyInterest()));
                            processingFee.setText(AmountFormatter.format(repaymentPlan.getMonthlyFee()));
                            totalMaturityPayment.setText(AmountFormatter.format(repaymentPlan.getTotalPay()));

                        }else if (applyRequest.getPaymentType().equalsIgnoreCase("Monthly")){

                            monthlyCurrency1.setText(applyRequest.getCcy());
                            monthlyCurrency2.setText(applyRequest.getCcy());
                            monthlyCurrency3.setText(applyRequest.getCcy());
                            monthlyCurrency4.setText(applyRequest.getCcy());

                            monthlyPayment.setText(AmountFormatter.format(repaymentPlan.getMonthlyPrinciple()));
                            monthlyInterest.setText(AmountFormatter.format(repaymentPlan.getMonthlyInterest()));
                            monthlyFee.setText(AmountFormatter.format(repaymentPlan.getMonthlyFee()));
                            totalMonthlyPayment.setText(AmountFormatter.format(repaymentPlan.getTotalPay()));
                        }

                    } else {
                        // On a non-success body code the payload is parsed as an IpayError. Error
                        // code "504" is shown as a connection dialog through
                        // showErrorIfSessionActive; other codes show the server's message, or a
                        // generic one when that message is null.
                        final IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);

                        if (error.getErrorCode().equalsIgnoreCase("504")) {

                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,getString(R.string.close));

                        } else {

                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR,getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,getString(R.string.close));
                            }
                        }
                    }

                } else {
                    showProgress(false);
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);


    }

    private void bindViews() {
        totalMonthlyPayment=findViewById(R.id.tvTotalMonthlyPayment);
        monthlyFee=findViewById(R.id.tvMonthlyFee);
        monthlyInterest=findViewById(R.id.tvMonthlyInterest);
        monthlyPayment=findViewById(R.id.tvMonthlyPayment);

        totalMaturityPayment=findViewById(R.id.tvTotalMaturityPayment);
        processingFee=findViewById(R.id.tvProcessingFee);
        maturityInterest=findViewById(R.id.tvMaturityInterest);
        maturityPayment=findViewById(R.id.tvMaturityPayment);

        maturityLayout=findViewById(R.id.lytMaturity);
        monthlyLayout=findViewById(R.id.lytMonthly);

        maturityCurrency1=findViewById(R.id.tvCurrency1);
        maturityCurrency2=findViewById(R.id.tvCurrency2);
        maturityCurrency3=findViewById(R.id.tvCurrency3);
        maturityCurrency4=findViewById(R.id.tvCurrency4);
        monthlyCurrency1=findViewById(R.id.tvCurrency5);
        monthlyCurrency2=findViewById(R.id.tvCurrency6);
        monthlyCurrency3=findViewById(R.id.tvCurrency7);
        monthlyCurrency4=findViewById(R.id.tvCurrency8);

        nextButton=findViewById(R.id.btnNext);
    }

    /**
     * Only the left action-bar icon closes the screen, but the method returns true for any view.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_loan_against_fd_repayment_plan);

        setupActionBar(getString(R.string.estimated_repayment_plan), R.drawable.back, true, 0, false);

        bindViews();

        // The extras are read under the same "request" and "product" keys that Next later sends
        // on. The request must be present, because its fields are read immediately below.
        applyRequest=(ApplyLoanRequest)getIntent().getSerializableExtra("request");
        loanProduct=(LoanProduct) getIntent().getSerializableExtra("product");

        paymentScheduleRequest=new LoanAgainstFDPaymentInScheduleRequest();
        paymentScheduleRequest.setLoanRate(applyRequest.getRate());
        paymentScheduleRequest.setRequestAmount(applyRequest.getLoanAmount());
        paymentScheduleRequest.setRequestCurrency(applyRequest.getCcy());
        paymentScheduleRequest.setRequestTerm(applyRequest.getTerm());
        paymentScheduleRequest.setType(applyRequest.getPaymentType());
        paymentScheduleRequest.setFixeddepositId(applyRequest.getFixedDepositId());

        // Only one of the two layouts is made visible. Any other payment type leaves both at the
        // visibility set in the layout file.
        if (applyRequest.getPaymentType().equalsIgnoreCase("Maturity")){
            maturityLayout.setVisibility(View.VISIBLE);
            monthlyLayout.setVisibility(View.GONE);
        }else if (applyRequest.getPaymentType().equalsIgnoreCase("Monthly")){
            maturityLayout.setVisibility(View.GONE);
            monthlyLayout.setVisibility(View.VISIBLE);
        }

        // Sent once per creation. The views are already bound at this point, so the callback can
        // fill them.
        loadRepaymentPlan();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The agreement screen receives the application, the product and the plan under
                // "request", "product" and "rePaymentPlan".
                Intent intent = new Intent(ActLoanAgainstFdRepaymentPlan.this, ActLoanAgainstFdAgreement.class);
                intent.putExtra("request", applyRequest);
                intent.putExtra("product", loanProduct);
                intent.putExtra("rePaymentPlan", repaymentPlan);
                startActivity(intent);

            }
        });

    }
}
