/*
 * Jackson body that writes its AdReport list under "reports" through the annotated private field
 * and reads it back through the matching @JsonCreator parameter. Response holds only a lateinit
 * operation, which throws on read if the reply had none.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.AdReport

@JsonIgnoreProperties(ignoreUnknown = true)
class AdReportRequest @JsonCreator constructor(@field:JsonProperty("reports")
                                               @param:JsonProperty("reports")
                                               private var adReportList: List<AdReport>) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        lateinit var operation: Operation
    }
}
