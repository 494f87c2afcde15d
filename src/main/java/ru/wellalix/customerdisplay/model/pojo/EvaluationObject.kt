/*
 * Groups three EvaluationObjectItem slots, seller, cashbox and receipt, each starting as its own
 * empty item.
 */
package ru.wellalix.customerdisplay.model.pojo

class EvaluationObject {

    var seller: EvaluationObjectItem = EvaluationObjectItem()
    var cashbox: EvaluationObjectItem = EvaluationObjectItem()
    var receipt: EvaluationObjectItem = EvaluationObjectItem()
}
