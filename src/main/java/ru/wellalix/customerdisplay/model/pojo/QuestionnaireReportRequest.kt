/*
 * Wraps lists of QuestionnaireReport and Stats under the keys questionnaires and stats, with a
 * nested Response holding an Operation.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.QuestionnaireReport
import ru.wellalix.customerdisplay.model.entities.Stats

@JsonIgnoreProperties(ignoreUnknown = true)
class QuestionnaireReportRequest @JsonCreator constructor(@field:JsonProperty("questionnaires")
                                                    @param:JsonProperty("questionnaires")
                                                    private var questionnaireReportList: List<QuestionnaireReport>,
                                                    @field:JsonProperty("stats")
                                                    @param:JsonProperty("stats")
                                                    private var stats: List<Stats>) {


    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        /**
         * Reading this before Jackson sets it throws UninitializedPropertyAccessException.
         */
        lateinit var operation: Operation
    }
}
