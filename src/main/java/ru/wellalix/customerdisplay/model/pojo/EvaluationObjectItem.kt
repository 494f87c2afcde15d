/*
 * Pairs a guid with a presentation string, both empty by default.
 */
package ru.wellalix.customerdisplay.model.pojo

class EvaluationObjectItem {

    var guid: String = ""
    var presentation: String = ""

}
