package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/** Структура вопросов с ответами, для которых заполняли анкету
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AnswerReport {
    /**
     * Номер вопроса на которые ответил
     */
    @JsonProperty("question_id")
    var questionId: Int = 0
    /**
     * id ответа, который учавствовал
     * в ответе
     * Например, answer{3, Человек, GUID}
     */
    @JsonProperty("id")
    var answerId: String = ""
    /**
     * Имя ответа, который выбрали
     */
    @JsonProperty("subject_value")
    var evaluationObjectPresentation = ""
    /**
     * Значение guid для ответа
     */
    @JsonProperty("subject_guid")
    var evaluationObjectGUID = ""
}
