/*
 * Lets the presenter highlight a chosen receipt mode and close the screen.
 */
package ru.wellalix.customerdisplay.ui.receipt_mode

import ru.wellalix.customerdisplay.ui.IView

interface ReceiptModeView : IView {
    fun selectReceiptMode(receiptMode: Int)
    fun close()
}
