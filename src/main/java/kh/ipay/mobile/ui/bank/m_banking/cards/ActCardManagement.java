/*
 * Loads the customer's ATM cards through three chained requests and lists them. onCreate starts
 * fetchCardSession; its parsed session feeds authenticateSession, whose parsed reply feeds
 * inquireCards. Each step is started only from the previous step's HTTP 200 callback, so they
 * always run in this order, and a failure stops the chain after showing an error dialog. The
 * session id from the auth step is handed to CardListAdapter together with the cards. Both the
 * action-bar icon and the back key lead to ActMBanking.
 */
package kh.ipay.mobile.ui.bank.m_banking.cards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ResponseListener;

import adapters.CardListAdapter;

import com.google.gson.Gson;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AtmCardInquiryRequest;
import kh.ipay.mobile.models.bank.AtmCardInquiryResponse;
import kh.ipay.mobile.models.bank.AuthSessionRequest;
import kh.ipay.mobile.models.bank.CardSession;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActCardManagement extends ActCommon {
    RecyclerView cardList;
    RelativeLayout emptyView;
    /**
     * Holds the last inquiry result; it is set only in the success branch of inquireCards.
     */
    AtmCardInquiryResponse cardInquiryResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_card_management);
        cardList = (RecyclerView) findViewById(R.id.rvCards);
        emptyView = (RelativeLayout) findViewById(R.id.empty);
        setupActionBar(getString(R.string.card_management),R.drawable.back,true, 0,false);
        fetchCardSession();
    }

    /**
     * Step one calls the card-session URL and sends no body. Only HTTP 200 is handled; other statuses
     * just hide the progress indicator.
     */
    private void fetchCardSession() {
        // Each step reads its own endpoint from the app session and sends the device id with its
        // request.
        String cardSessionUrl = app.getSession().getCardSessionUrl();
        String device = DeviceInfo.getDeviceId(this);
        showProgress(true);
        // This step uses fetchRequest with no priority argument, while the next two use
        // sendRequest with NORMAL priority.
        app.getApi(this).fetchRequest(null, cardSessionUrl, device, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    Gson map = new Gson();
                    IpayResponseObject rObject = map.fromJson(response, IpayResponseObject.class);
                    // No response code is checked here. If parsing as CardSession fails, or
                    // anything in authenticateSession throws, the catch re-reads the same object
                    // as an IpayError.
                    try {
                        CardSession cardSession = map.fromJson(rObject.getResponseObject().toString(), CardSession.class);
                        authenticateSession(cardSession);
                    }catch (Exception e){
                        IpayError ipayError =
                                map.fromJson(rObject.getResponseObject().toString(), IpayError.class);
                        // Error code "504" shows a connection dialog with code 504; otherwise the
                        // server message is shown, or a generic server error when that message is
                        // null.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,504, getString(R.string.close));
                        } else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError
                                        .getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Step two sends the session id to the session-auth URL, a different endpoint from step one.
     */
    private void authenticateSession(CardSession session) {
        AuthSessionRequest req = new AuthSessionRequest();
        // The session id from step one is the only field sent.
        req.setSessionId(session.getSessionId());
        String cardSessionAuthUrl = app.getSession().getCardSessionAuthUrl();
        String device = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApi(this).sendRequest(req, cardSessionAuthUrl, device, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    Gson map = new Gson();
                    IpayResponseObject rObject = map.fromJson(response, IpayResponseObject.class);
                    // Same pattern as step one: success means the reply parses as
                    // AuthSessionRequest, and exceptions thrown inside inquireCards are also
                    // caught by this block.
                    try {
                        // The reply is parsed into the request type to read its session id;
                        // inquireCards uses that id, not the one sent.
                        AuthSessionRequest request = map.fromJson(rObject.getResponseObject(),
                                AuthSessionRequest.class);
                        inquireCards(request);
                    }catch (Exception e){
                        IpayError ipayError =
                                map.fromJson(rObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,504, getString(R.string.close));
                        } else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError
                                        .getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    private void inquireCards(AuthSessionRequest authSessionRequest) {
        AtmCardInquiryRequest atmCardInquiryRequest = new AtmCardInquiryRequest();
        // The inquiry carries the session id from the auth reply plus the customer number held in
        // the app session.
        atmCardInquiryRequest.setSessionId(authSessionRequest.getSessionId());
        atmCardInquiryRequest.setCustomerNo(String.valueOf(app.getSession().getCustomerNo()));
        String cardInquiryUrl = app.getSession().getCardInquiryUrl();
        String device = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApi(this).sendRequest(atmCardInquiryRequest, cardInquiryUrl, device, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    Gson map = new Gson();
                    IpayResponseObject rObject = map.fromJson(response, IpayResponseObject.class);
                    // Unlike the first two steps, this one checks the response code before parsing
                    // the payload.
                    if (ResponseCode.success.matches(rObject.getResponseCode())) {
                        cardInquiryResponse = map.fromJson(rObject
                                .getResponseObject().toString(), AtmCardInquiryResponse.class);
                        // An empty list shows the empty view and leaves the RecyclerView without
                        // an adapter.
                        if (cardInquiryResponse.getCards().size() > 0) {
                            // The adapter gets the auth-step session id along with the cards.
                            CardListAdapter cardListAdapter = new CardListAdapter(cardInquiryResponse.getCards(), ActCardManagement.this, authSessionRequest.getSessionId());
                            cardList.setAdapter(cardListAdapter);
                            cardList.setLayoutManager(new LinearLayoutManager(ActCardManagement.this));
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        IpayError ipayError =
                                map.fromJson(rObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,504, getString(R.string.close));
                        } else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError
                                        .getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * The left icon starts ActMBanking with CLEAR_TOP instead of just finishing, and every click
     * returns true.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            Intent intent = new Intent(this, ActMBanking.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this screen, then ActMBanking is started with CLEAR_TOP,
        // so the back key behaves like the action-bar icon.
        super.onBackPressed();
        Intent intent = new Intent(this, ActMBanking.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
