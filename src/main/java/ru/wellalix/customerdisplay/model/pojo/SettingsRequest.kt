/*
 * Holds the settings reply that Jackson builds from JSON. The nested Response maps snake_case keys
 * onto its fields and skips any key it does not know.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.Schedule

@JsonIgnoreProperties(ignoreUnknown = true)
class SettingsRequest {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        @JsonProperty("background_id")
        var background: String = ""
        @JsonProperty("advertising_display_variant")
        var advertisingDisplayVariant: Int = 1
        @JsonProperty("schedule")
        var scheduleList: List<Schedule> = ArrayList()
        /**
         * Jackson must set this from an "operation" key. Reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var operation: Operation
        /**
         * scheduleList is left out of the text.
         */
        override fun toString(): String {
            return "Response(background='$background', advertisingDisplayVariant=$advertisingDisplayVariant, operation=$operation)"
        }
    }
}
