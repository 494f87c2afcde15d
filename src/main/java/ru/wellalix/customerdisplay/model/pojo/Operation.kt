/*
 * Carries a result code and message. Success means the code equals CODE_SUCCESS, so a null code
 * counts as failure.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Operation {
    var code: Int? = null
    lateinit var message: String

    val isSuccessful: Boolean
        get() = code != null && code == CODE_SUCCESS

    /**
     * Gives Java a distinct name, since the property getter already compiles to isSuccessful().
     */
    @JvmName("isSuccessfulCall")
    fun isSuccessful(): Boolean = isSuccessful

    override fun toString(): String {
        return "Operation(code=$code, message='$message')"
    }

    companion object {
        const val CODE_SUCCESS = 0
    }
}
