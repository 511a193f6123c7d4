/*
 * Carries one card update: which card (cardNo) of which customer (customerNo), within which
 * session, the action to apply, and a reason code with its free-text description. All values are
 * Strings copied in and out as given, so the allowed action and reason values are set by whatever
 * builds or consumes the request, not here.
 */
package kh.ipay.mobile.models.bank;

public class AtmCardActivateDeactivateRequest {
    private String cardNo;
    private String customerNo;
    private String sessionId;
    /**
     * One field holds the requested action; this class puts no limit on its values.
     */
    private String updateAction;
    private String updateReason;
    private String updateReasonDescription;

    public String getCardNo() {
        return cardNo;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUpdateAction() {
        return updateAction;
    }

    public String getUpdateReason() {
        return updateReason;
    }

    public String getUpdateReasonDescription() {
        return updateReasonDescription;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    public void setUpdateReason(String updateReason) {
        this.updateReason = updateReason;
    }

    public void setUpdateReasonDescription(String updateReasonDescription) {
        this.updateReasonDescription = updateReasonDescription;
    }
}
