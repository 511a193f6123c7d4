/*
 * Wraps each outgoing call in a new SSLRequestParams object and hands it to the one-argument
 * execute inherited from NetworkClient. Every public method fills the same six fields: body, URL,
 * access token, listener, priority and HTTP method. The methods differ only in which HTTP method
 * and priority they fix. The first five build the object inline, and the rest go through the
 * private call helper or through postWithPayment. The result comes back only through the
 * ResponseListener the caller passes in. Overloads that share a name can send different methods,
 * so the argument count decides what goes over the wire.
 */
package api;

import android.content.Context;

import app.network.NetworkClient;

import network.HttpMethod;
import network.RequestPriority;

import kh.ipay.mobile.models.service.SSLRequestParams;

public class ApiRequester extends NetworkClient {

    /**
     * Passes the Context straight to NetworkClient; this class declares no fields, so every
     * request depends only on the arguments of the call that builds it.
     */
    public ApiRequester(Context mContext) {
        super(mContext);
    }

    /**
     * DELETE at NORMAL priority; the body is still set as the pair, so callers with nothing to
     * send pass null.
     */
    public void delete(Object requestBody, final String url, String accessToken,
                       final ResponseListener listener) {
        // A new params object is built for every call, so no two requests share a listener, token
        // or body.
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        // Priority is fixed at NORMAL here, as in get; only the methods that take a
        // RequestPriority argument let the caller choose it.
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.DELETE);

        // With one argument this resolves to NetworkClient's execute, not to the four-argument
        // execute declared further down, which would start a GET of its own.
        execute(params);
    }

    /**
     * The four-argument get is a read: GET at NORMAL priority. The five-argument get further down
     * has the same name but sends a POST, so adding or dropping the priority argument changes the
     * HTTP method.
     */
    public void get(Object requestBody, final String url, String accessToken,
                    final ResponseListener listener) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.GET);

        execute(params);
    }

    /**
     * POST under the caller's priority; a null access token, as the login call passes, is set as
     * it is.
     */
    public void post(Object requestBody, final String url, String accessToken,
                     final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        // setReqType carries the priority, not the HTTP method; the method is set separately on
        // the next line.
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        execute(params);
    }

    /**
     * Builds the same POST as post, plus one extra value whose target field is chosen by pType.
     */
    public void postWithPayment(Object requestBody, final String url, String accessToken,
                                final ResponseListener listener, RequestPriority priority, String value, String pType) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        // pType is compared ignoring case, so "PaymentToken" also matches, and a null pType fails
        // both checks without throwing. For example, pType "emvString" with value "X" sets only
        // the EMV string, while pType "card" sets neither and the request still goes out as a
        // plain POST.
        if ("paymentToken".equalsIgnoreCase(pType)) {
            params.setPaymentToken(value);
        } else if ("emvString".equalsIgnoreCase(pType)) {
            params.setEmvString(value);
        }

        // Runs whether or not either extra field was set.
        execute(params);
    }

    /**
     * PUT under the caller's priority; changeFdCondition and updateCardStatus build the same
     * request through call.
     */
    public void put(Object requestBody, final String url, String accessToken,
                    final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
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

    private void call(HttpMethod method, Object requestBody, String url, String accessToken,
                      ResponseListener listener, RequestPriority priority) {
        // Shared builder for every verb below. Method and priority come from the caller, so what a
        // verb sends rests entirely on the two constants it passes in. A verb that passes the
        // wrong constant still compiles and silently sends another HTTP method.
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestBody);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(method);

        execute(params);
    }

    public void send(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        // GET at NORMAL priority, the same request as the four-argument get; the body is still
        // set, and the read callers shown here pass null for it.
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void request(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendGetRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendGet(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void fetch(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void fetchRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    /**
     * This public execute takes four arguments, so it is an overload of the inherited one-argument
     * execute, not an override. It issues a GET like the other reads. The internal execute(params)
     * calls never reach it, because their single argument does not match its parameter list.
     */
    public void execute(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestUtility(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestQrCode(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void requestLoanProducts(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getFixedDeposits(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        // Sent as GET at NORMAL priority like the other reads above.
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getGiftOccasions(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getUtilityMerchants(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getCountries(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getCardSuspendReasons(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void getChallengeQuestions(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void checkFundTransferTime(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void loadDynamicIcon(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void loadReportCriteria(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        // Last of the reads; every verb from send down to here sends GET at NORMAL whatever body
        // it is given.
        call(HttpMethod.GET, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    /** Without a priority, a POST goes as NORMAL. */
    public void post(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        // This is the same request as the five-argument post with RequestPriority.NORMAL, built
        // through call instead of inline.
        call(HttpMethod.POST, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    public void sendDelete(Object requestBody, final String url, String accessToken,
            final ResponseListener listener) {
        // Identical in effect to delete: DELETE at NORMAL priority.
        call(HttpMethod.DELETE, requestBody, url, accessToken, listener, RequestPriority.NORMAL);
    }

    /** With a priority, get carries a body (changing the language, marking a notification read), so it goes as POST. */
    public void get(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    /**
     * Unlike the four-argument send, which is a GET, this overload POSTs under the given priority;
     * the same split holds for sendRequest.
     */
    public void send(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void sendWithPriority(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void sendRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        // POST under the caller's priority, unlike the four-argument sendRequest, which is a GET
        // at NORMAL.
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void sendRequestWithPriority(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void requestWithPriority(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void postRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void sendPostRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void executeWithPriority(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void submit(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        // From here down to setUserChallenges every verb is the same POST under the caller's
        // priority; only the name differs.
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void submitRequest(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void submitRating(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void requestMiniStatement(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void requestFdClose(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void requestGiftVoucher(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void requestRepaymentPlan(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    /**
     * Named with get but sent as POST, carrying the request body under the caller's priority.
     */
    public void getTransactionFee(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    /**
     * A POST like getTransactionFee; getPaymentFeesWithToken adds a payment token or EMV string to
     * the same kind of request.
     */
    public void getPaymentFees(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void checkIpayContacts(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void checkFavAndBill(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void registerBankAccount(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void registerCustomer(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void validateAccount(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void sendValidation(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void verifyBankAccount(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void applyLoan(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void reportImage(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void forgotPassword(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void setUserChallenges(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.POST, requestBody, url, accessToken, listener, priority);
    }

    public void changeFdCondition(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        // Of the verbs that go through call, only this one and updateCardStatus send PUT.
        call(HttpMethod.PUT, requestBody, url, accessToken, listener, priority);
    }

    public void updateCardStatus(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority) {
        call(HttpMethod.PUT, requestBody, url, accessToken, listener, priority);
    }

    /** POST like postWithPayment: pType "paymentToken" or "emvString" names what value is. */
    public void getPaymentFeesWithToken(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority, String value, String pType) {
        // Forwards all seven arguments unchanged. An unmatched pType leaves this as an ordinary
        // POST without the extra value.
        postWithPayment(requestBody, url, accessToken, listener, priority, value, pType);
    }

    /** POST like postWithPayment: pType "paymentToken" or "emvString" names what value is. */
    public void getSecureTransactionFee(Object requestBody, final String url, String accessToken,
            final ResponseListener listener, RequestPriority priority, String value, String pType) {
        // Same forwarding as getPaymentFeesWithToken; the two produce identical requests for
        // identical arguments.
        postWithPayment(requestBody, url, accessToken, listener, priority, value, pType);
    }
}
