/*
 * Models a shop record tied to the Shops table name, with a mutable key, name, address and offline
 * flag, which Jackson builds from JSON through the secondary constructor below.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Shop - таблица для хранения данных магазина.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Shop(
        var key: String,
        var name: String,
        var offline: Boolean,
        var address: String) {

    companion object {
        const val TABLE_NAME = "Shops"
    }

    /**
     * Reads the key from the JSON field "api_key" and always starts the shop with offline set to
     * false.
     */
    @JsonCreator
    constructor(@JsonProperty("api_key") key: String,
                @JsonProperty("name") name: String,
                @JsonProperty("address") address: String) : this(
            key = key,
            name = name,
            offline = false,
            address = address
    )
}
