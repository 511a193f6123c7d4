/*
 * Lets the user pick one of their fixed deposits and a term to borrow against it, then checks both
 * with the server before opening the loan application screen. Deposits are fetched when the screen
 * is created and fill the first spinner, and choosing one fills the term spinner with numbered
 * options counted up from one. The Apply button starts a chain of two posts: term validation,
 * then, only on its success, a request for the loan's minimum and maximum amounts.
 * ActLoanAgainstFdApplyNow opens only when the returned maximum is at least the minimum, and it
 * receives the deposit, term, product, validation result and both limits. The selection and
 * response fields are shared state that these callbacks write and read in that order.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import json.JsonMapper;

import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.FixedDeposit;
import kh.ipay.mobile.models.bank.LoanMinMaxAmountRequest;
import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.models.bank.ValidateTermRequest;
import kh.ipay.mobile.models.bank.ValidateTermResponse;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import network.RequestPriority;
import network.ResponseCode;

import org.json.JSONArray;

import app.util.AmountFormatter;

public class ActSelectFdForLoan extends ActCommon {
    Spinner fdSpinner, termsSpinner;
    Button applyNowButton;
    /**
     * Read from the "product" intent extra and forwarded unchanged to the application screen.
     */
    LoanProduct loanProduct;
    /**
     * Set by the deposit spinner listener; loadTermOptions, validateTerm and loadTransactionLimits
     * all read it, so they depend on a deposit having been selected first.
     */
    FixedDeposit selectedFd;
    /**
     * Written by validateTerm's success callback and held until the limits request succeeds, when
     * it is forwarded as "fd_rate".
     */
    ValidateTermResponse validateTermResponse;
    TextView descriptionView;
    TransactionLimits transactionLimits;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying request code 1 closes this screen; 1 is also the code passed with
        // the no-deposits warning in loadFixedDeposits.
        if (requestCode == 1) {
            finish();
        }
    }


    /**
     * Returns true for every view, but only the left action bar icon closes the screen.
     */
    public boolean actionBarClick(View view){
        int id = view.getId();
        if(id == R.id.ivActionBarLeft){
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
        setContentView(R.layout.act_select_fd_for_loan);

        setupActionBar(getString(R.string.loan_products), R.drawable.back, true, 0, false);
        loanProduct = (LoanProduct) getIntent().getSerializableExtra("product");
         fdSpinner = findViewById(R.id.spnFd);
         termsSpinner = findViewById(R.id.spnTerms);
         applyNowButton = findViewById(R.id.btnApplyNow);
        descriptionView = findViewById(R.id.tvDescription);
        loadFixedDeposits();

        // Android spinners normally report their first item once an adapter is set, so the first
        // deposit becomes selectedFd and its terms load without a tap.
        fdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes fdList directly, which works because FdAdapter draws its
                // rows from that same list in the same order.
                selectedFd = fdList.get(i);
                loadTermOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the one-based term as text, for example position 2 gives "3", which is
                // what both requests send.
                selectedTerm = termOptions.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        applyNowButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Only validation starts here; the limits request is made from validation's
                // success callback.
                validateTerm();
            }
        });

    }

    /**
     * Rebuilt as a new list on each load and shared by FdAdapter and the deposit spinner listener.
     */
    ArrayList<FixedDeposit> fdList;
    private void loadFixedDeposits(){
        fdList = new ArrayList<>();
        String fixedDepositsUrl = AppContext.getSession().getFixedDepositsUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getApiClient(this).getFixedDeposits(null, fixedDepositsUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray ipayResponseArray = jsonMapper.parse(response, IpayResponseArray.class);
                        // The response object is serialised again and read as a JSON array; if it
                        // is not an array, or any element fails to map, control jumps to the catch
                        // block, which reads the same body as an error envelope.
                        JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                        // The adapter is set only when at least one deposit came back; an empty
                        // array shows the no-deposit warning instead.
                        if (jsonArray.length() > 0) {
                            FixedDeposit fixedDeposit;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                fixedDeposit = jsonMapper.parse(jsonArray.get(i).toString(), FixedDeposit.class);
                                fdList.add(fixedDeposit);
                            }
                            FdAdapter adapter = new FdAdapter(fdList, ActSelectFdForLoan.this);
                            fdSpinner.setAdapter(adapter);

                        } else {
                            showErrorIfSessionActive(getString(R.string.error), getString(R.string.no_fd),
                                    DialogType.WARNING, 1,getString(R.string.close));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayResponseObject ipayResponseObject = jsonMapper.parse(response, IpayResponseObject.class);
                        IpayError ipayError = jsonMapper.parse(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        // The same error routing appears in all three callbacks: an error code of
                        // "504", compared ignoring case, gets the connection dialog, otherwise the
                        // server's own message is shown if present, else the generic server error.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(),
                                    DialogType.ERROR,getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR,getString(R.string.close));
                        }
                    }
                }
            }
        });
    }

    ArrayList<String> termOptions;
    /**
     * Starts empty and keeps its last value whenever the term spinner has no option to select.
     */
    String selectedTerm = "";
    /**
     * Each row shows one term string, using the same row layout and text view as FdAdapter.
     */
    class TermAdapter extends BaseAdapter {
        ArrayList<String> termList;
        Context context;

        public TermAdapter(ArrayList<String> termList, Context context) {
            this.termList = termList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return termList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return termList.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = View.inflate(context, R.layout.branch_list_item, null);
            TextView branchName = (TextView) view.findViewById(R.id.tvBranchName);
            branchName.setText(termList.get(position));
            return view;
        }
    }
    private void loadTermOptions() {
        // Worked example: a term of "12" followed by one unit character gives n = 2, parses "12"
        // and produces the options "1" to "12". A one-character or empty term makes n zero or
        // negative, so no options are produced.
        String term = selectedFd.getTerm();
        // The term ends with a unit character; the number before it is how many terms are offered
        int n = selectedFd.getTerm().length() - 1;
        int numOfMonths = n > 0 ? Integer.parseInt(term.substring(0, n)) : 0;
        termOptions = new ArrayList<>();
        // A length of one or less is exactly the case where n is not positive, so the description
        // is hidden whenever no term options exist.
        if (selectedFd.getTerm().length() <= 1) {
            descriptionView.setVisibility(View.GONE);
        }
        // Options are built fresh for each deposit selection, so the term spinner always reflects
        // the current deposit.
        for(int i=0; i<numOfMonths; i++) {
            termOptions.add(String.valueOf((i+1)));
        }
        TermAdapter termAdapter = new TermAdapter(termOptions, this);
        termsSpinner.setAdapter(termAdapter);
    }


    private void validateTerm(){
        ValidateTermRequest request = new ValidateTermRequest();
        // The request pairs the deposit's plain account value with the selected term text.
        request.setFixedDepositId(selectedFd.getPlainAccount());
        request.setRequestTerm(selectedTerm);
        // Validation goes to the validate-term URL, while the limits request below goes to the
        // loan-limits URL.
        String validateTermUrl = AppContext.getSession().getLoanFdValidateTermUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);

        AppContext.getApiClient(this).postRequest(request, validateTermUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject ipayResponseObject = jsonMapper.parse(response, IpayResponseObject.class);
                    // Success here is an exact string match on the response code, whereas
                    // loadTransactionLimits tests it with ResponseCode.success.matches.
                    if (ipayResponseObject.getResponseCode().equals("000")) {
                        // Kept in a field because it is only used after the second request
                        // succeeds.
                        validateTermResponse = jsonMapper.convert(ipayResponseObject.getResponseObject(), ValidateTermResponse.class);
                        loadTransactionLimits();
                    } else {
                        IpayError ipayError = jsonMapper.parse(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(),
                                    DialogType.ERROR,getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR,getString(R.string.close));
                        }
                    }
                }  else {
                    // Any status other than 200 gets the generic server error without reading the
                    // body.
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR,getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);

    }

    private void loadTransactionLimits(){
        LoanMinMaxAmountRequest request = new LoanMinMaxAmountRequest();
        request.setPayer(AppContext.getSession().getPayerId());
        // The transaction type is fixed, while currency, capital and term come from the current
        // deposit and term selection.
        request.setTransactionType("LOAN_PAYMENT");
        request.setTxnCurrencyType(selectedFd.getCurrency());
        request.setFdCapital(selectedFd.getAmount());
        request.setTerm(selectedTerm);

        String loanLimitsUrl = AppContext.getSession().getLoanFdLimitsUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);

        AppContext.getApiClient(this).postRequest(request, loanLimitsUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject ipayResponseObject = jsonMapper.parse(response, IpayResponseObject.class);

                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        transactionLimits = jsonMapper.parse(ipayResponseObject.getResponseObject().toString(), TransactionLimits.class);
                        // Both limits arrive as strings and are parsed only for this comparison; a
                        // value Double.parseDouble cannot read throws NumberFormatException inside
                        // the callback.
                        double max = Double.parseDouble(transactionLimits.getMax_per_transaction_amount());
                        double min = Double.parseDouble(transactionLimits.getMin_per_transaction_amount());

                        // Worked example: min "100" with max "5000" proceeds, equal limits also
                        // proceed, and min "100" with max "50" shows the not-eligible error.
                        if(max >= min) {
                                Intent intent = new Intent(ActSelectFdForLoan.this, ActLoanAgainstFdApplyNow.class);
                                intent.putExtra("fd", selectedFd);
                                intent.putExtra("term", selectedTerm);
                                intent.putExtra("product", loanProduct);
                                intent.putExtra("fd_rate", validateTermResponse);
                                // The original limit strings are passed on, not the parsed
                                // doubles.
                                intent.putExtra("min", transactionLimits.getMin_per_transaction_amount());
                                intent.putExtra("max", transactionLimits.getMax_per_transaction_amount());
                                // Started with plain startActivity, so this screen stays in the
                                // back stack behind the application screen.
                                startActivity(intent);
                        } else {
                            showError(getString(R.string.error), getString(R.string.selected_fd_not_eligible),
                                    DialogType.ERROR,getString(R.string.close));
                        }
                    } else {
                        IpayError ipayError = jsonMapper.parse(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(),
                                    DialogType.ERROR,getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR,getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR,getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Supplies the deposit spinner's rows from the same list the selection listener indexes.
     */
    class FdAdapter extends BaseAdapter{
        Context context;
        ArrayList<FixedDeposit> fds;

        public FdAdapter(ArrayList<FixedDeposit> fds, Context context) {
            this.fds = fds;
            this.context = context;
        }

        @Override
        public int getCount() {
            return fds.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = View.inflate(context, R.layout.branch_list_item, null);
            TextView branchName = (TextView) view.findViewById(R.id.tvBranchName);
            // Each label joins the hidden account, the currency and the formatted amount, as in
            // "<getHideAcount> - <currency> <AmountFormatter output>".
            branchName.setText(fds.get(position).getHideAcount() + " - " + fds.get(position).getCurrency() + " " +
                    AmountFormatter.format(fds.get(position).getAmount()));
            return view;
        }
    }
}
