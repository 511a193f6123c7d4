package kh.ipay.mobile.models.merchant;

/**
 * The additional value of a bill-split payment: the FenroTec reference of the bill being paid.
 */
public class FenroTecPaymentRequest {

    private String transactionRefNo;

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }
}
