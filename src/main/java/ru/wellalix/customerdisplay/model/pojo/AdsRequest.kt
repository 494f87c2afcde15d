/*
 * Holds only a Response that Jackson fills from the "ads" array; if a reply lacks that key, adList
 * stays the empty ArrayList instead of null.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.AdFile

@JsonIgnoreProperties(ignoreUnknown = true)
class AdsRequest {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        @JsonProperty("ads")
        var adList: List<AdFile> = ArrayList()
    }
}
