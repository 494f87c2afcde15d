/*
 * Jackson target for an events reply: a missing "events" key leaves an empty list, while operation
 * is lateinit and throws on read if the reply carried none.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.Event

@JsonIgnoreProperties(ignoreUnknown = true)
class EventsRequest {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        @JsonProperty("events")
        var events: List<Event> = ArrayList()
        lateinit var operation: Operation
    }
}
