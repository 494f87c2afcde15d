/*
 * Mutable JSON filter holding two integer range limits, a code prefix and an object type; any
 * field missing from the JSON keeps its 0 or empty default.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class ItemFilter {
    @JsonProperty("lower_range_limit")
    var lowerRangeLimit: Int = 0
    @JsonProperty("upper_range_limit")
    var upperRangeLimit: Int = 0
    @JsonProperty("code_prefix")
    var codePrefix: String = ""
    @JsonProperty("object_type")
    var objectType: String = ""
}
