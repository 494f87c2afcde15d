/*
 * Response maps the JSON "questionnaire" array onto questions, which stays empty when the key is
 * absent; operation is lateinit and throws on read if it was never set.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class QuestionnaireRequest {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        @JsonProperty("questionnaire")
        var questions: List<Question> = ArrayList()
        lateinit var operation: Operation
    }
}
