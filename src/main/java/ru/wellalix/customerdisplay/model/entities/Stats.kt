/*
 * Holds the current evaluation counters under the Stats table name. Jackson builds an instance
 * with every field at zero, fills the fields from JSON, skips unknown fields and writes them as
 * id, total, completed.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * @Stats - таблица для сохранения текущих данных оценки.
 */
@JsonPropertyOrder("id", "total", "completed")
@JsonIgnoreProperties(ignoreUnknown = true)
class Stats {

    companion object {
        const val TABLE_NAME = "Stats"
    }

    @JsonProperty("id")
    var id: Int = 0

    @JsonProperty("total")
    var total: Int = 0

    @JsonProperty("completed")
    var completed: Long = 0L
}
