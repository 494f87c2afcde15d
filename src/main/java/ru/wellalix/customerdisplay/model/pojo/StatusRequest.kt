/*
 * Holds only a Response whose lateinit operation Jackson fills; other keys are ignored.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class StatusRequest {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        lateinit var operation: Operation
    }
}
