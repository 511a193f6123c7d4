package api;

import android.content.Context;

import app.network.NetworkClient;

import network.HttpMethod;
import network.RequestPriority;

import kh.ipay.mobile.models.service.SSLRequestParams;

/**
 * Thin wrappers that pack one request into SSLRequestParams and pass it to execute.
 */
public class ApiRequester extends NetworkClient {

    public ApiRequester(Context mContext) {
        super(mContext);
    }

    /**
     * GET and DELETE always use NORMAL priority. POST and PUT take the caller's priority.
     */
    public void delete(Object requestTag, final String url, String accessToken,
                       final ResponseListener listener) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.DELETE);

        execute(params);
    }

    public void get(Object requestTag, final String url, String accessToken,
                    final ResponseListener listener) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.GET);

        execute(params);
    }

    public void post(Object requestTag, final String url, String accessToken,
                     final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        execute(params);
    }

    /**
     * pType decides where value goes: the payment token for "paymentToken", the EMV string for
     * "emvString", ignoring case. Any other pType sends no value.
     */
    public void postWithPayment(Object requestTag, final String url, String accessToken,
                                final ResponseListener listener, RequestPriority priority, String value, String pType) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        if ("paymentToken".equalsIgnoreCase(pType)) {
            params.setPaymentToken(value);
        } else if ("emvString".equalsIgnoreCase(pType)) {
            params.setEmvString(value);
        }

        execute(params);
    }

    public void put(Object requestTag, final String url, String accessToken,
                    final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.PUT);

        execute(params);
    }

    /*
     * The verbs below are the names the screens use for the same few calls. Each packs one
     * request like the methods above. Without a priority a verb is a read (GET, NORMAL priority)
     * unless its name says otherwise; with a priority it carries a body (POST, or PUT for the
     * updates) under the caller's priority.
     */

    private void call(HttpMethod method, Object requestTag, String url, String accessToken,
                      ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(method);

        execute(params);
    }

    public void send(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void request(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendGetRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendGet(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void fetch(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void fetchRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void execute(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestUtility(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestQrCode(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestLoanProducts(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getFixedDeposits(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getGiftOccasions(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getUtilityMerchants(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getCountries(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getCardSuspendReasons(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getChallengeQuestions(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void checkFundTransferTime(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void loadDynamicIcon(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void loadReportCriteria(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    /** Without a priority, a POST goes as NORMAL. */
    public void post(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendDelete(Object requestTag, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.DELETE, requestTag, url, accessToken, listener, RequestPriority.NORMAL);
    }

    /** With a priority, get carries a body (changing the language, marking a notification read), so it goes as POST. */
    public void get(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void send(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void sendWithPriority(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void sendRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void sendRequestWithPriority(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void requestWithPriority(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void postRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void sendPostRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void executeWithPriority(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void submit(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void submitRequest(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void submitRating(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void requestMiniStatement(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void requestFdClose(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void requestGiftVoucher(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void requestRepaymentPlan(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void getTransactionFee(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void getPaymentFees(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void checkIpayContacts(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void checkFavAndBill(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void registerBankAccount(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void registerCustomer(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void validateAccount(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void sendValidation(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void verifyBankAccount(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void applyLoan(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void reportImage(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void forgotPassword(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void setUserChallenges(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestTag, url, accessToken, listener, priority);
    }

    public void changeFdCondition(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.PUT, requestTag, url, accessToken, listener, priority);
    }

    public void updateCardStatus(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.PUT, requestTag, url, accessToken, listener, priority);
    }

    /** POST like postWithPayment: pType "paymentToken" or "emvString" names what value is. */
    public void getPaymentFeesWithToken(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority, String value, String pType) {
        postWithPayment(requestTag, url, accessToken, listener, priority, value, pType);
    }

    /** POST like postWithPayment: pType "paymentToken" or "emvString" names what value is. */
    public void getSecureTransactionFee(Object requestTag, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority, String value, String pType) {
        postWithPayment(requestTag, url, accessToken, listener, priority, value, pType);
    }
}
