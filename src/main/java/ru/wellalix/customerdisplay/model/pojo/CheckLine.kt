/*
 * Models one receipt line built from JSON keys named by @JsonProperty, with unknown keys skipped.
 * The raw action string can be mapped to an Action through ActionInterpreter, and toString renders
 * the line as a small HTML fragment.
 */
package ru.wellalix.customerdisplay.model.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class CheckLine(
        @JsonProperty("action") val action: String = "",
        @JsonProperty("id") val id: Int?,
        @JsonProperty("name") val name: String = "",
        @JsonProperty("price") val price: Double = 0.toDouble(),
        @JsonProperty("order") var order: Int = 0,
        @JsonProperty("quantity") val quantity: Double = 0.toDouble(),
        @JsonProperty("unit") val unit: String = "",
        @JsonProperty("discount_sum") val discountSum: Double = 0.toDouble(),
        @JsonProperty("item_type_code") var itemTypeCode: String = "",
        @JsonProperty("item_code") var itemCode: String = "",
        @JsonProperty("sum") val sum: String = "",
        @JsonProperty("vat_rate") val vatRate: Int = 0,
        @JsonProperty("vat_sum") val vatSum: Double = 0.toDouble(),
        @JsonProperty("vat_included") val vatIncluded: Boolean = false,
        @JsonProperty("footer") val total: String = "",
        @JsonProperty("sub_footer") val subFooter: String = "",
        @JsonProperty("subject_eval") val evaluationObject: EvaluationObject = EvaluationObject()) {

    enum class Action(val value: String) {
        UNKNOWN("unknown"), ADDED("added"), MODIFIED("modified"), DELETED("deleted");

        object ActionInterpreter {
            /**
             * The match against value is linear and case-sensitive. Unlike the enum's built-in
             * valueOf it never throws, so "added" gives ADDED while "Added" or "" gives UNKNOWN.
             */
            fun valueOf(value: String): Action {
                Action.values().forEach { check ->
                    if (check.value == value) return check
                }
                return UNKNOWN
            }
        }
    }

    override fun toString(): String {
        // With name Milk, quantity 2.0, price 50.0 and sum "100", this yields "<b>Milk</b><br />
        // 2.0 x 50.0 = 100"; sum is printed as given, not recomputed.
        return "<b>$name</b><br /> $quantity x $price = $sum"
    }
}
