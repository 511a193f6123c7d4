package kh.ipay.mobile.models.questions;

import java.util.List;

/**
 * The security questions put to a user, with the key that ties the answers to this challenge.
 */
public class UserChallengeResponse {

    private List<ChallengeQuestion> questions;
    private String key;

    public String getKey() {
        return key;
    }

    public List<ChallengeQuestion> getQuestions() {
        return questions;
    }
}
