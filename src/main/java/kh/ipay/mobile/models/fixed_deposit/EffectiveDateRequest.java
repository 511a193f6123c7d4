/*
 * Holds one branch code string, stored in the field branchcode but exposed through accessors named
 * branchCode.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class EffectiveDateRequest {
    private String branchcode;

    public String getBranchCode() {
        return branchcode;
    }

    public void setBranchCode(String branchcode) {
        this.branchcode = branchcode;
    }
}
