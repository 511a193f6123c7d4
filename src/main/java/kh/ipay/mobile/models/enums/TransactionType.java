package kh.ipay.mobile.models.enums;

/**
 * Kind of payment a payment screen is opened for. It travels between screens as the
 * TRANSACTION_TYPE intent extra, written with getName() and read back with valueOf, and is
 * also the purpose type the purposes are loaded for.
 */
public enum TransactionType {
    FUND_TRANSFER,
    NORMAL_MERCHANT,
    INSTRUMENT_MERCHANT,
    INSTRUMENT_PAY,
    CUSTOMER_PAYMENT,
    UTILITY_MERCHANT,
    TELCO,
    TOPUP,
    BAKONG_TOPUP;

    /**
     * The constant's name, so that valueOf(getName()) gives the constant back.
     */
    public String getName() {
        return name();
    }
}
