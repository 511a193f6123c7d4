/*
 * Shows a loan's repayment schedule as an HTML table and starts its repayment. onCreate reads the
 * loan and two earlier responses from intent extras, then fetches the schedule by the loan's aa
 * value; the rows become HTML and are loaded into the WebView. The pay-now button chains two
 * POSTs: validateLoan stores validateResponse and then calls validateTransactionAndPay, which
 * stores creditAccountResponse and opens the payment screen. In every handler, response code "000"
 * means success, other codes are read as an IpayError for showServerError, and a non-200 status on
 * a POST shows the generic server error.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import api.ResponseListener;

import app.merchant.MerchantType;
import app.util.AmountFormatter;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;

import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Loan;
import kh.ipay.mobile.models.bank.LoanCreditAccountResponse;
import kh.ipay.mobile.models.bank.LoanTransactionValidateBMReq;
import kh.ipay.mobile.models.bank.LoanValidateBMRequest;
import kh.ipay.mobile.models.bank.LoanValidateResponse;
import kh.ipay.mobile.models.bank.RepaymentSchedule;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import org.json.JSONArray;

public class ActRepaymentSchedule extends ActCommon {

    WebView webView;

    TextView loanIdView;
    /**
     * Set once in onCreate from the "loan" extra; its id, currency and aa feed every request on
     * this screen.
     */
    Loan loan;
    /**
     * Replaced by a new empty list at the start of each fetch, so a repeated fetch never appends
     * to old rows; holds entries in server order.
     */
    ArrayList<RepaymentSchedule> repaymentSchedules;
    Button payNowButton;
    /**
     * Starts as the "accountResponse" extra and is overwritten by a successful transaction
     * validation before the payment screen reads it.
     */
    LoanCreditAccountResponse creditAccountResponse;
    /**
     * Starts as the "validateResponse" extra; validateLoan overwrites it before
     * validateTransactionAndPay reads its number, amount and currency.
     */
    LoanValidateResponse validateResponse;

    /**
     * Returns true for any view, but only the left action bar icon closes the screen.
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

    /**
     * Wraps the given row markup in a fixed table whose header has nine columns, so each row
     * passed in must have nine cells in the same order. An empty string gives a table with only
     * the header row.
     */
    private void loadScheduleHtml(String schedules) {

        String s = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "\n" +
                "   <head>\n" +
                "<style>\n" +
                "table,th, td {\n" +
                "  border: 1px solid black;\n" +
                "  border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "  padding: 5px;\n" +
                "}\n" +
                "</style>\n" +
                "   <title>HTML Tables</title>\n" +
                "   </head>\n" +
                " \n" +
                "   <body>\n" +
                "      <table style=\" white-space: nowrap; \">\n" +
                "         <tr>\n" +
                "            <td style=\"text-align: center; \">Date</td>\n" +
                "            <td style=\"text-align: center; \">Total Due</td>\n" +
                "       <td style=\"text-align: center;\">Total Capital</td>\n" +
                "       <td style=\"text-align: center;\">Principal</td>\n" +
                "            <td style=\"text-align: center;\">Interest</td>\n" +
                "       <td style=\"text-align: center;\">Charge</td>\n" +
                "       <td style=\"text-align: center;\">Tax</td>\n" +
                "            <td style=\"text-align: center;\">Total Payment</td>\n" +
                "       <td style=\"text-align: center;\">Outstanding</td>\n" +
                "         </tr>\n" +
                "         \n" +
                schedules + "    \n" +
                "      </table>\n" +
                "      \n" +
                "   </body>\n" +
                "</html>";

        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();

        // The page is passed as data with MIME type text/html and UTF-8 encoding; no URL is
        // loaded.
        webView.loadData(s, "text/html", "UTF-8");

    }

    /**
     * Second step of the pay flow; it expects validateResponse to hold the result of the first
     * step, because the loan number, amount and currency are copied from it.
     */
    private void validateTransactionAndPay() {

        LoanTransactionValidateBMReq req = new LoanTransactionValidateBMReq();
        req.setLoanNumber(validateResponse.getLoanNumber());
        req.setTxnAmount(validateResponse.getAmount());
        req.setTxnCurrency(validateResponse.getLoanCurrency());

        String url = AppContext.getUrls().getLoanTransactionValidateUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getApiClient(ActRepaymentSchedule.this).post(req, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject baseResponse = mapper.fromJson(response, IpayResponseObject.class);

                    // "000" is the success code; any other code carries an error object in the
                    // response body instead.
                    if (baseResponse.getResponseCode().equals("000")) {
                        creditAccountResponse = mapper.convert((baseResponse.getResponseObject()), LoanCreditAccountResponse.class);
                        Intent payment;
                        // API level 23 and above opens ActPayment, older levels open
                        // ActPaymentLower; both get the same extras.
                        if (Build.VERSION.SDK_INT >= 23) {
                            payment = new Intent(ActRepaymentSchedule.this, ActPayment.class);
                        } else {
                            payment = new Intent(ActRepaymentSchedule.this, ActPaymentLower.class);
                        }
                        payment.putExtra("payee_type", MerchantType.Loan_against_FD_repayment.name());

                        // The loan currency from the credit account response is sent both as the
                        // currency list and as the selected currency type.
                        payment.putExtra("currencies", creditAccountResponse.getLoanCurrency());
                        payment.putExtra("currencyType", creditAccountResponse.getLoanCurrency());
                        // The amount comes from the loan validation, while the credit account
                        // comes from the transaction validation just parsed.
                        payment.putExtra("amount", validateResponse.getAmount());
                        payment.putExtra("credit_acc", creditAccountResponse.getSettlementAcc());
                        payment.putExtra("loan_no", loan.getLoanId());
                        payment.putExtra("name", "Sample Lending Ltd");


                        startActivity(payment);
                    } else {
                        // The response object is turned back into a JSON string and read again as
                        // an IpayError.
                        IpayError serverError = mapper.fromJson(baseResponse.getResponseObject().toString(), IpayError.class);
                        showServerError(serverError);

                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);

    }

    /**
     * First step of the pay flow. It posts the loan id and currency, and only a "000" reply stores
     * validateResponse and goes on to the transaction validation, so the second request always
     * uses this reply rather than the intent extra.
     */
    private void validateLoan() {
        LoanValidateBMRequest request = new LoanValidateBMRequest();
        request.setLoanNumber(loan.getLoanId());
        request.setTxnCurrency(loan.getLoanCurrency());

        String url = AppContext.getUrls().getLoanValidateUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getApiClient(ActRepaymentSchedule.this).post(request, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject baseResponse = mapper.fromJson(response, IpayResponseObject.class);

                    if (baseResponse.getResponseCode().equals("000")) {
                        validateResponse = mapper.convert((baseResponse.getResponseObject()), LoanValidateResponse.class);

                        // Progress is already hidden here; the next request shows it again for its
                        // own call.
                        validateTransactionAndPay();

                    } else {
                        IpayError serverError = mapper.fromJson(baseResponse.getResponseObject().toString(), IpayError.class);
                        showServerError(serverError);

                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Shows a server error. A 504 error code shows a connection dialog, only while the session is
     * active, and skips the message dialog; a missing server message falls back to the generic
     * server error text.
     */
    private void showServerError(IpayError serverError) {
        // A 504 code returns right after the connection dialog, so the message dialog below is not
        // also shown.
        if (serverError.getErrorCode().equalsIgnoreCase("504")) {
            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
            return;
        }
        String msg = serverError.getErrorMessage();
        if (msg != null) {
            showError(getString(R.string.error), msg, DialogType.ERROR, getString(R.string.close));
        } else {
            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
        }
    }

    /**
     * The aa value is passed to getRepaymentScheduleUrl to build the request URL; this is a GET
     * with no body.
     */
    private void fetchRepaymentSchedule(String aa) {

        repaymentSchedules = new ArrayList<>();

        String url = AppContext.getUrls().getRepaymentScheduleUrl(aa);
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        // Unlike the POSTs, no priority is given, and a non-200 status only hides the progress
        // indicator with no message.
        AppContext.getApiClient(ActRepaymentSchedule.this).get(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {

                        IpayResponseArray baseResponse = mapper.fromJson(response, IpayResponseArray.class);
                        // The response object is written back to a string and parsed as a
                        // JSONArray; if it is not an array this throws and control moves to the
                        // catch block.
                        JSONArray jsonA = new JSONArray(baseResponse.getResponseObject().toString());

                        for (int i = 0; i < jsonA.length(); i++) {

                            // Each element is mapped on its own, so the list keeps the server's
                            // order.
                            RepaymentSchedule schedule = mapper.fromJson(jsonA.get(i).toString(), RepaymentSchedule.class);
                            repaymentSchedules.add(schedule);

                        }

                        buildScheduleRows();
                    } catch (Exception e) {
                        e.printStackTrace();

                        // The response was not a list; it is read as an error object and shown to the user.
                        IpayResponseObject baseResponse = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError serverError = mapper.fromJson(baseResponse.getResponseObject().toString(), IpayError.class);
                        showServerError(serverError);

                    }
                }
            }
        });
    }

    /**
     * String.valueOf turns null into the text "null", and htmlEncode escapes characters such as
     * the ampersand and angle brackets, so "A&B" becomes "A&amp;B" and a server value cannot add
     * markup to the page.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds one table row per schedule entry. The date is escaped, and each of the eight amounts
     * is shown as the currency, a space, and the AmountFormatter output, for example "USD "
     * followed by the formatted total due. The cell order matches the header in loadScheduleHtml,
     * and an empty list gives an empty string.
     */
    private void buildScheduleRows() {

        String schedules = "";

        // The currency is escaped once and reused in every amount cell.
        String currency = escapeHtml(loan.getLoanCurrency());
        for (int i = 0; i < repaymentSchedules.size(); i++) {

            schedules = schedules + "<tr><td style=\"text-align: center;\">" + escapeHtml(repaymentSchedules.get(i).getDate()) + "</td> " +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getTotalDue()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getTotalCap()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getPrincipal()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getInterest()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getCharge()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getTax()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getTotalPayment()) + "</td>" +
                    "<td style=\"text-align: center;\">" + currency + " " + AmountFormatter.format(repaymentSchedules.get(i).getOutstanding()) + "</td> </tr>";


        }

        // Loading happens only after every entry has been added, so the page shows the whole table
        // at once.
        loadScheduleHtml(schedules);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_repayment_schedule);
        webView = findViewById(R.id.webView);
        loanIdView = findViewById(R.id.tvLoanId);
        payNowButton = findViewById(R.id.btnPayNow);

        this.setupActionBar(getString(R.string.repayment_schedule), R.drawable.back, true, 0, false);

        loan = (Loan) getIntent().getSerializableExtra("loan");
        // The "loan" extra must be present; if it is null, this call throws.
        loanIdView.setText(loan.getLoanId());

        // Either extra may be missing; the pay flow replaces both fields before reading them.
        creditAccountResponse = (LoanCreditAccountResponse) getIntent().getSerializableExtra("accountResponse");
        validateResponse = (LoanValidateResponse) getIntent().getSerializableExtra("validateResponse");

        // The schedule request starts at once; the WebView stays blank until the response is
        // handled.
        fetchRepaymentSchedule(loan.getAa());

        // Each tap starts the two-step validation again from validateLoan.
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateLoan();
            }
        });
    }
}
