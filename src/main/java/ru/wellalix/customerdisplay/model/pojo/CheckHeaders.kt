package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @CheckHeaders - POJO для описания заголовков и подвалов чека.
 */
data class CheckHeaders(
    @JsonProperty("header")
    val header: String?,
    @JsonProperty("sub_header")
    val subHeader: String?,
    @JsonProperty("sub_footer")
    val subFooter: String?,
    @JsonProperty("footer")
    val footer: String?,
    @JsonProperty("subject_eval")
    val evaluationObject: EvaluationObject = EvaluationObject()
)
