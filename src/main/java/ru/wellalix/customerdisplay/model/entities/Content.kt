/*
 * Holds one content item read from JSON as five immutable fields, and Jackson skips any other JSON
 * fields.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Content (
    @JsonProperty("id")
    val id: Int,
    @JsonProperty("type")
    val type: String,
    @JsonProperty("name")
    val name: String,
    @JsonProperty("timestamp")
    val timestamp: Long,
    @JsonProperty("duration")
    val duration: Int)
