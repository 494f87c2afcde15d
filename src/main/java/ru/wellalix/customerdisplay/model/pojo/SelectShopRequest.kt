/*
 * Jackson body that sends shopKey under the JSON key "api_key" through the annotated private field
 * and accepts it back through the matching @JsonCreator parameter. Response holds only a lateinit
 * operation, which throws on read when missing.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class SelectShopRequest @JsonCreator constructor(@field:JsonProperty("api_key")
                                                 @param:JsonProperty("api_key")
                                                 private var shopKey: String) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        lateinit var operation: Operation
    }
}
