package kh.ipay.mobile.models.questions;

/**
 * Result of checking the answers to the security questions. When verified, username and key are
 * what the new-password step sends.
 */
public class VerifyUserChallengeResponse {

    private boolean verified;
    private String username;
    private String key;

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public boolean isVerified() {
        return verified;
    }
}
