/*
 * Pairs a user name and a confirmation text with the list of ChallengeQuestion entries that carry
 * the given answers.
 */
package kh.ipay.mobile.models.questions;

import java.util.List;

public class VerifyUserChallengeRequest {
    /**
     * Reuses ChallengeQuestion, so each entry can also hold an id, key and flags besides its
     * answer.
     */
    private List<ChallengeQuestion> answers;
    /**
     * Free text with no checks in this class.
     */
    private String confirmation;
    private String username;

    public List<ChallengeQuestion> getAnswers() {
        return answers;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getUsername() {
        return username;
    }

    public void setAnswers(List<ChallengeQuestion> answers) {
        this.answers = answers;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
