package kh.ipay.mobile.models.serverentity;

/**
 * Result of a payment or schedule request. code is the payment status ("A" approved, "W"
 * pending, anything else refused), message the text to show and transactionId the server's
 * reference, which may be empty.
 */
public class PaymentResponse {

    private String code;
    private String message;
    private String transactionId;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
