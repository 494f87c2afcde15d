/*
 * Pairs receipt event names with the strings that identify them.
 */
package ru.wellalix.customerdisplay.model.entities

enum class EventCheckName(val value: String) {

    UNKNOWN("UNKNOWN"),
    RECEIPT_QR("receipt_qrcode"),
    RECEIPT_CHECKTHROUGH("receipt_checkthrough"),
    RECEIPT_OPENED("receipt_opened"),
    RECEIPT_CLOSED("receipt_closed"),
    RECEIPT_MODIFIED("receipt_modified"),
    RECEIPT_ClEAR("receipt_clear");

    object EventInterpreter {
        /**
         * Scans every constant for an exact, case-sensitive match on value; any other string, such
         * as "Receipt_Opened", yields UNKNOWN instead of throwing.
         */
        fun valueOf(value: String) = values().find { it.value == value } ?: UNKNOWN
    }

}
