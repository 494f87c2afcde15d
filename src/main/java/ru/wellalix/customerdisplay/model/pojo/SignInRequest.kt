/*
 * Carries the sign-in payload and its reply. Jackson creates the request through the annotated
 * constructor, reading names from the @param annotations and writing names from the @field
 * annotations. Response holds the returned shop and operation.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import ru.wellalix.customerdisplay.model.entities.Shop

@JsonIgnoreProperties(ignoreUnknown = true)
class SignInRequest
@JsonCreator
constructor(@param:JsonProperty("device_model") @field:JsonProperty("device_model") private var deviceModel: String?,
            @param:JsonProperty("password") @field:JsonProperty("device_serial") private var deviceSerial: String?,
            @param:JsonProperty("device_name") @field:JsonProperty("device_name") private var deviceName: String?,
            @param:JsonProperty("api_key") @field:JsonProperty("api_key") private var shopKey: String?) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Response {
        var shop: Shop? = null
        /**
         * Reading operation before Jackson fills it throws UninitializedPropertyAccessException.
         */
        lateinit var operation: Operation
    }
}
