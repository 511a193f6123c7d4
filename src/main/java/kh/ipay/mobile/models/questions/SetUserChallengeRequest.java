/*
 * Pairs a user name with the list of ChallengeQuestion entries that belong to that user.
 */
package kh.ipay.mobile.models.questions;

import java.util.List;

public class SetUserChallengeRequest {
    /**
     * null until setChallenges is called; the list is kept as passed in.
     */
    private List<ChallengeQuestion> challenges;
    private String username;

    public List<ChallengeQuestion> getChallenges() {
        return challenges;
    }

    public String getUsername() {
        return username;
    }

    public void setChallenges(List<ChallengeQuestion> challenges) {
        this.challenges = challenges;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
