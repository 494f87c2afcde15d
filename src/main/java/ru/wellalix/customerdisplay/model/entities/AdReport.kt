/*
 * Jackson-mapped record of how often and for how long a file was displayed. Unknown JSON fields
 * are ignored when reading.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder("file_id", "display_amount", "display_overall_duration")
class AdReport {
    companion object {
        const val TABLE_NAME = "AdReports"
    }

    @JsonProperty("file_id")
    var fileId: Long = 0

    @JsonProperty("content_type")
    var contentType: String = ""

    @JsonProperty("display_amount")
    var displayAmount = 0
    @JsonProperty("display_overall_duration")
    var displayOverallDuration: Long = 0
    @JsonProperty("last_display_time")
            /**
             * Дата последнего показа отчета.
             */
    var lastDisplayTime: Long = 0
}
