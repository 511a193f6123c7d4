/*
 * Kinds of payee; the merchant adapter sends Utility_merchant's name as the payee type extra.
 */
package app.merchant;

public enum MerchantType {
    Normal_merchant,
    Utility_merchant,
    Fund_transfer,
    Customer_payment,
    Instrument_merchant,
    Search_merchant,
    Web_merchant,
    Loan_against_FD_repayment,
    Bill_Split,
    Gift
}
