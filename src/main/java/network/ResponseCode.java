package network;

/**
 * Response codes of the server's envelopes (IpayResponseObject / IpayResponseArray carry the code as a
 * String). Callers check a result with {@code ResponseCode.success.matches(response.getResponseCode())}.
 */
public enum ResponseCode {

    /** The request was carried out. */
    success("000");

    private final String code;

    ResponseCode(String code) {
        this.code = code;
    }

    /** The code string the server sends for this result. */
    public String getCode() {
        return code;
    }

    /** True when the envelope's response code is this one; a missing code never matches. */
    public boolean matches(String responseCode) {
        return responseCode != null && code.equals(responseCode.trim());
    }

    /** Same check as {@link #matches(String)}. */
    public boolean isSuccess(String responseCode) {
        return matches(responseCode);
    }

    /** Same check as {@link #matches(String)}. */
    public boolean equalsCode(String responseCode) {
        return matches(responseCode);
    }
}
