package app.billing;

import kh.ipay.mobile.models.payment.TransLimitObj;

/**
 * The amount part of a payment screen, as the payee forms see it: a form fills in an amount it knows
 * (a bill's due amount) and asks for the limits of the chosen transfer.
 */
public interface AmountInputView {
    /**
     * @param amount   the amount to show
     * @param editable whether the customer may still change it
     */
    void setAmount(String amount, boolean editable);

    /** Asks for the transaction limits that apply to the given request. */
    void requestLimit(TransLimitObj limit);
}
