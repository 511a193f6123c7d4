/*
 * Holds one challenge question: the question text, the user's answer, an id, a key, an order
 * value, an error text, and two flags, primary and verified. All fields are independent, so
 * setting one never changes another.
 */
package kh.ipay.mobile.models.questions;

public class ChallengeQuestion {
    private String answer;
    /**
     * error is free text; nothing here fills it in from answer or verified.
     */
    private String error;
    private String id;
    private String key;
    /**
     * order is a String, so comparing it as text puts "10" before "2" unless it is parsed to a
     * number first.
     */
    private String order;
    private String question;
    /**
     * Both booleans start as false until their setters are called.
     */
    private boolean primary;
    private boolean verified;

    public String getAnswer() {
        return answer;
    }

    public String getError() {
        return error;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getOrder() {
        return order;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
