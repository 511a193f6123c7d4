/*
 * Carries a response's error text, message id, response code and message, session id and user id,
 * all as plain Strings.
 */
package kh.ipay.mobile.models.bank;

public class CardAuthResponse {
    /**
     * error and respCode are independent fields; nothing here sets one from the other, so a caller
     * checking the outcome decides which to read.
     */
    private String error;

	private String messageId;

	private String respCode;

	private String respMsg;

	private String sessionId;

	private String userId;

	public String getError() {
		return error;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getRespCode() {
		return respCode;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}
	
	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
