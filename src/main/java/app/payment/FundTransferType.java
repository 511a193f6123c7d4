/*
 * Three fund transfer kinds, as plain constants with no other fields or behaviour.
 */
package app.payment;

public enum FundTransferType {
    RFT, FAST, BAKONG
}
