package kh.ipay.mobile.models.bank;

/**
 * Result of validating a beneficiary account number. status is "A" for an active account,
 * "I" for an invalid one, and other values (such as "EXPIRED") for other outcomes;
 * customer_name is the account holder's name.
 */
public class AccountValidationResponse {
    private String status;
    private String customer_name;

    public String getStatus() {
        return status;
    }

    public String getCustomer_name() {
        return customer_name;
    }
}
