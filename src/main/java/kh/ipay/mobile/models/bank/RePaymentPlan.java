/*
 * Carries one repayment plan as four strings: monthly fee, interest and principle, plus a total to
 * pay. Nothing here computes totalPay or checks it against the monthly parts. Each value is stored
 * and returned as given, and the class is Serializable.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class RePaymentPlan implements Serializable {

    private String monthlyFee, monthlyInterest, monthlyPrinciple, totalPay;

    public String getMonthlyFee() {
        return monthlyFee;
    }

    public String getMonthlyInterest() {
        return monthlyInterest;
    }

    public String getMonthlyPrinciple() {
        return monthlyPrinciple;
    }

    public String getTotalPay() {
        return totalPay;
    }

    public void setMonthlyFee(String monthlyFee) {
        this.monthlyFee = monthlyFee;
    }

    public void setMonthlyInterest(String monthlyInterest) {
        this.monthlyInterest = monthlyInterest;
    }

    public void setMonthlyPrinciple(String monthlyPrinciple) {
        this.monthlyPrinciple = monthlyPrinciple;
    }

    public void setTotalPay(String totalPay) {
        this.totalPay = totalPay;
    }
}
