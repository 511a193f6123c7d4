/*
 * Holds one transaction history entry as flat fields: amount and currency type, created and
 * modified dates, owner and other account, bank and username, payer and payee, status, type,
 * method, channel, purpose, remark and several ids. Nothing is computed or validated, so each
 * getter returns exactly what its setter last stored. The class does not override equals or
 * hashCode, so two entries with the same transactionId are still different objects to collections.
 */
package kh.ipay.mobile.models.history;

/**
 * Unlike the gift voucher types, this class does not implement Serializable, so Java object
 * serialization cannot write it as it stands.
 */
public class HistoryItem
{
	/**
	 * Amount is text, and txnCurrencyType is a separate field, so reading a value needs both and
	 * no number parsing happens here.
	 */
	private String amount;
	private String bakongHash;
	/**
	 * Both dates are plain Strings with no format enforced, so sorting them as text gives date
	 * order only if the stored format does.
	 */
	private String createdDate;
	private String fundTransferChannel;
	private String mid;
	private String modifiedDate;
	/**
	 * The other and owner groups are set independently of each other and of payer and payee, and
	 * nothing here keeps them consistent.
	 */
	private String otherAcc;
	private String otherBank;
	private String otherUsername;
	private String ownerAcc;
	private String ownerBank;
	private String passcode;
	private String payee;
	private String payer;
	private String purposeType;
	/**
	 * refeId, referenceTxnId and transactionId are separate ints that default to 0, so 0 cannot be
	 * told apart from an unset id.
	 */
	private int refeId;
	private int referenceTxnId;
	private String remark;
	private String rftSenderMobile;
	private String status;
	private int transactionId;
	private String transactionMethod;
	private String transactionType;
	private String txnCurrencyType;
	
	public String getAmount() {
		return amount;
	}
	public String getBakongHash() {
		return bakongHash;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public String getFundTransferChannel() {
		return fundTransferChannel;
	}
	public String getMid() {
		return mid;
	}
	public String getModifiedDate() {
		return modifiedDate;
	}
	public String getOtherAcc() {
		return otherAcc;
	}
	public String getOtherBank() {
		return otherBank;
	}
	public String getOtherUsername() {
		return otherUsername;
	}
	public String getOwnerAcc() {
		return ownerAcc;
	}
	public String getOwnerBank() {
		return ownerBank;
	}
	public String getPasscode() {
		return passcode;
	}
	public String getPayee() {
		return payee;
	}
	public String getPayer() {
		return payer;
	}
	public String getPurposeType() {
		return purposeType;
	}
	public int getRefeId() {
		return refeId;
	}
	public int getReferenceTxnId() {
		return referenceTxnId;
	}
	public String getRemark() {
		return remark;
	}
	public String getRftSenderMobile() {
		return rftSenderMobile;
	}
	public String getStatus() {
		return status;
	}
	public int getTransactionId() {
		return transactionId;
	}
	public String getTransactionMethod() {
		return transactionMethod;
	}
	public String getTransactionType() {
		return transactionType;
	}
	public String getTxnCurrencyType() {
		return txnCurrencyType;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setBakongHash(String bakongHash) {
		this.bakongHash = bakongHash;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public void setFundTransferChannel(String fundTransferChannel) {
		this.fundTransferChannel = fundTransferChannel;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public void setOtherAcc(String otherAcc) {
		this.otherAcc = otherAcc;
	}
	public void setOtherBank(String otherBank) {
		this.otherBank = otherBank;
	}
	public void setOtherUsername(String otherUsername) {
		this.otherUsername = otherUsername;
	}
	public void setOwnerAcc(String ownerAcc) {
		this.ownerAcc = ownerAcc;
	}
	public void setOwnerBank(String ownerBank) {
		this.ownerBank = ownerBank;
	}
	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}
	public void setPayee(String payee) {
		this.payee = payee;
	}
	public void setPayer(String payer) {
		this.payer = payer;
	}
	public void setPurposeType(String purposeType) {
		this.purposeType = purposeType;
	}
	public void setRefeId(int refeId) {
		this.refeId = refeId;
	}
	public void setReferenceTxnId(int referenceTxnId) {
		this.referenceTxnId = referenceTxnId;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setRftSenderMobile(String rftSenderMobile) {
		this.rftSenderMobile = rftSenderMobile;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
	public void setTransactionMethod(String transactionMethod) {
		this.transactionMethod = transactionMethod;
	}
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	public void setTxnCurrencyType(String txnCurrencyType) {
		this.txnCurrencyType = txnCurrencyType;
	}
}
