/*
 * Describes one question in a set: its text, a second text called promoteQuestion, an order value
 * and the id of the set it belongs to. All four fields are strings with a plain getter and setter.
 */
package kh.ipay.mobile.models.questions;

public class Question {
    private String order;
    private String promoteQuestion;
    private String question;
    /**
     * Stored on each question separately; nothing here keeps it equal to the questionSetId of the
     * QuestionSet that holds it.
     */
    private String questionSetId;

    public String getOrder() {
        return order;
    }

    public String getPromoteQuestion() {
        return promoteQuestion;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionSetId() {
        return questionSetId;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPromoteQuestion(String promoteQuestion) {
        this.promoteQuestion = promoteQuestion;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setQuestionSetId(String questionSetId) {
        this.questionSetId = questionSetId;
    }
}
