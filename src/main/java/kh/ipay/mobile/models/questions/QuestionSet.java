/*
 * Groups a list of Question entries under one questionSetId.
 */
package kh.ipay.mobile.models.questions;

import java.util.List;

public class QuestionSet {
    private String questionSetId;
    private List<Question> questionlist;

    public String getQuestionSetId() {
        return questionSetId;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in this set; it is null
     * until setQuestionlist is called.
     */
    public List<Question> getQuestionlist() {
        return questionlist;
    }

    public void setQuestionSetId(String questionSetId) {
        this.questionSetId = questionSetId;
    }

    public void setQuestionlist(List<Question> questionlist) {
        this.questionlist = questionlist;
    }
}
