/*
 * Collects one questionnaire's answers for JSON, written in id, answertime, answers order; a new
 * report is stamped with the current UTC time and starts with no answers.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import ru.wellalix.customerdisplay.getUtcTimeInMillis

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(value = ["id", "answertime", "answers"])
class QuestionnaireReport(questionnaireId: Int) {
    /**
     * No-argument form for Jackson; id stays at 0 until the JSON sets it.
     */
    constructor() : this(0)
    @JsonProperty("id")
    var id: Int = questionnaireId

    @JsonProperty("answertime")
    var answertime = getUtcTimeInMillis()

    @JsonProperty("answers")
    var answers: MutableList<AnswerReport> = mutableListOf()

    companion object {
        const val TABLE_NAME = "QuestionnaireReport"
    }
}
