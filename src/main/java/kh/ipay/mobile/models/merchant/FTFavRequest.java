/*
 * Identifies a fund transfer payee by bank account number, bank id and payee mobile, each set
 * through its setter. bankId is an int with no initializer, so it reads 0 until setBankId is
 * called, while the two strings read null.
 */
package kh.ipay.mobile.models.merchant;

public class FTFavRequest {
    private String bankAccountNo;
    private int bankId;
    private String payeeMobile;

    public String getBankAccountNo() {
        return bankAccountNo;
    }

    public int getBankId() {
        return bankId;
    }

    public String getPayeeMobile() {
        return payeeMobile;
    }

    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }


}
