/*
 * Maps a question from JSON, including its answers and the presentation of its evaluation subject.
 * idQuestionnaire and evaluationObjectItem are excluded from JSON and stay at their defaults
 * unless set in code.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Question {
    @JsonProperty("id")
    var id: Int = 0
    @JsonIgnore
    var idQuestionnaire: Int = 0
    @JsonProperty("usetemplate")
    var isUseTemplate: Boolean = false
    @JsonProperty("timeshtamp")
    var timeStamp: Long = 0
    @JsonProperty("name")
    var name:String = ""
    @JsonProperty("answers")
    var answers: List<Answer> = ArrayList()
    @JsonProperty("subject_eval")
    var evaluationObjectPresentation: String = ""

    @JsonIgnore
    var evaluationObjectItem: EvaluationObjectItem = EvaluationObjectItem()

    @JsonIgnore
    fun getNameTemplateInMemory(): String {
        return id.toString() + "_" + timeStamp
    }

    val nameTemplateInMemory: String
        /**
         * The JVM name avoids a clash with getNameTemplateInMemory(), which is the name the
         * property getter would otherwise compile to.
         */
        @JvmName("nameTemplateInMemory") get() = getNameTemplateInMemory()

    override fun toString(): String {
        return "id = $id + name = $name"
    }

    companion object {
        const val TABLE_NAME = "Question"
    }

}
