/*
 * Lists the available loan products. On creation it requests the products endpoint, parses each
 * element of the response array into a LoanProduct, and gives the list to a LoanProductAdapter on
 * a vertical RecyclerView. Any exception while parsing the list is treated as an error reply: the
 * message is parsed again as a single response object carrying an error, and a connection or
 * server dialog is shown.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import loan.LoanProductAdapter;

import api.ResponseListener;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

public class ActLoanProduct extends ActCommon {

    ArrayList<LoanProduct> products;

    RecyclerView productList;

    private void loadProducts() {
        // A new list on each call means a repeated load starts empty rather than appending to
        // earlier results.
        products = new ArrayList<>();

        String url = AppContext.getEndpoints().getLoanProductsUrl();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        // The request is sent with a null body. The progress indicator is hidden first in the
        // callback, whatever the status.
        AppContext.getApiClient(this).requestLoanProducts(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String message, int responseCode) {
                showProgress(false);
                // Only status 200 is handled. Any other status leaves the list empty and shows no
                // message.
                if (responseCode == 200) {

                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray responseArray = mapper.fromJson(message, IpayResponseArray.class);

                        // The payload is turned back into text and read as a JSONArray. If the
                        // payload is not an array, for example an error object, this throws and
                        // control moves to the catch block.
                        final JSONArray jsonArray = new JSONArray(responseArray.getResponseObject().toString());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            LoanProduct product = mapper.fromJson(jsonArray.get(i).toString(), LoanProduct.class);
                            products.add(product);
                        }
                        // The adapter and layout manager are attached only after every element has
                        // parsed. An empty array therefore gives an empty list and no error.
                        LoanProductAdapter adapter = new LoanProductAdapter(products, ActLoanProduct.this);
                        productList.setAdapter(adapter);
                        LinearLayoutManager manager = new LinearLayoutManager(ActLoanProduct.this);
                        productList.setLayoutManager(manager);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The same message is parsed again as a single-object reply holding an
                        // IpayError. Error code "504" is shown as a connection dialog; otherwise
                        // the server's message is shown, or the generic server error when that
                        // message is null.
                        IpayResponseObject responseObject = mapper.fromJson(message, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {

                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));

                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        });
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
        setContentView(R.layout.act_loan_product);
        productList = findViewById(R.id.lvProduct);
        setupActionBar(getString(R.string.products), R.drawable.back, true, 0, false);

        // Products are fetched on every creation of the screen; no list is restored from saved
        // state.
        loadProducts();
    }

}
