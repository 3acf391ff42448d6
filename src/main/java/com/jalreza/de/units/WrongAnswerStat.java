/*
 * Immutable holder for one question's id, text, catalog name and wrong and correct answer counts,
 * read by MostWrongAdapter to fill a list row.
 */
package com.jalreza.de.units;

/**
 * Answer statistics of a single question, shown in the 'most wrong answers' list.
 */
public class WrongAnswerStat {

    private String catalogName;
    private Integer questionId;
    private Integer wrongCount;
    private Integer correctCount;
    private String questionText;

    /**
     * Takes the question text before the catalog name, unlike the field order. The counts are
     * boxed; the adapter unboxes them for arithmetic, so a null count throws there.
     */
    public WrongAnswerStat(Integer questionId, String questionText, String catalogName,
                           Integer wrongCount, Integer correctCount) {
        this.questionId = questionId;
        this.catalogName = catalogName;
        this.wrongCount = wrongCount;
        this.correctCount = correctCount;
        this.questionText = questionText;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public Integer getQuestionId(){
        return questionId;
    }
    public String getQuestionText(){
        return questionText;
    }

    public Integer getWrongCount(){
        return wrongCount;
    }

    public Integer getCorrectCount(){
        return correctCount;
    }
}
