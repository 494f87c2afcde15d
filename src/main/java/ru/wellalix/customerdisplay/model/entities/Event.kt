/*
 * Maps one JSON event together with its nested Content and ItemFilter, and ignores unknown fields.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Event(
    @JsonProperty("event")
    val event: String,
    @JsonProperty("content")
    val content: Content,
    @JsonProperty("item_filter")
    val itemFilter: ItemFilter
) {

    /**
     * It sits outside the primary constructor, so the generated equals, hashCode, copy and
     * toString ignore it; it starts at 0.
     */
    var id: Long = 0

    companion object {
        const val TABLE_NAME = "Event"

        const val QUESTIONNAIRE = "questionnaire"
        const val AD = "advertising_material"

    }
}
