/*
 * Reply holding "shops" and operation. Unlike the other reply lists, shops stays null when the key
 * is absent, so callers must handle null.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.Shop

@JsonIgnoreProperties(ignoreUnknown = true)
class ShopsResponse {
    @JsonProperty("shops")
    var shops: List<Shop>? = null
    lateinit var operation: Operation
}
