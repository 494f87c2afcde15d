/*
 * Screen callbacks that DebugPresenter drives: field-specific errors, navigation to the receipt,
 * menu or sign-in screens, and a plain message.
 */
package ru.wellalix.customerdisplay.ui.debug

import ru.wellalix.customerdisplay.ui.IView

interface DebugView: IView {

    fun showUrlEditTextError()

    fun showDurationEditTextError()

    fun showNullDurationEditTextError()

    fun toReceiptActivity(url: String, duration: Long)

    fun startMenuScreen()

    fun toSignInScreen()

    fun showUrlAddressServerError()

    fun showEmptyUrlAddressServerError()

    fun showMessage(msg: String)
}
