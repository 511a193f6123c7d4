package kh.ipay.mobile.models.standingorder;

/**
 * Result of a standing order request. Both fields are null until set.
 */
public class StandingOrderResponse{

	private String status;
	private String stoReference;
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @return the stoReference
	 */
	public String getStoReference() {
		return stoReference;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * @param stoReference the stoReference to set
	 */
	public void setStoReference(String stoReference) {
		this.stoReference = stoReference;
	} 
	

	

	

	
	
}
