/*
 * Holds a receipt identifier and receipt text, both empty until set.
 */
package ru.wellalix.customerdisplay.model.pojo

class Checkthrough {

    var receipt_id: String = ""
    var receipt: String = ""

}
