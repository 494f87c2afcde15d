package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Answer - POJO для описания ответа, приходящего с сервера.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Answer(
    @JsonProperty("answer") val textAnswer: String,
    @JsonProperty("id") val id: String
)
