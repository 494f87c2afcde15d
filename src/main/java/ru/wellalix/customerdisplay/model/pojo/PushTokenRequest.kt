/*
 * Jackson body that writes the token under "push_token" from the annotated private field and reads
 * it back through the matching @JsonCreator parameter. Response holds only a lateinit operation,
 * and unknown keys are ignored at both levels.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class PushTokenRequest @JsonCreator constructor(@field:JsonProperty("push_token")
                                                @param:JsonProperty("push_token")
                                                private var pushToken: String) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        lateinit var operation: Operation
    }
}
