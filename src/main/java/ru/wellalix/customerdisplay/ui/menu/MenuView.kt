/*
 * Screen operations that MenuPresenter calls: mode and shop details, navigation to the work,
 * settings, sign-in and debug screens, and the image-selection result.
 */
package ru.wellalix.customerdisplay.ui.menu

import ru.wellalix.customerdisplay.ui.IView

interface MenuView: IView {

    fun setMode(isWorkOffline: Boolean)

    fun setStoreName(description: String)

    fun setShopKey(shopKey: String)

    fun showQR()

    fun changeStore()

    fun toSignInScreen()

    fun stopServicesReport()

    fun startWork()

    fun startSettings()

    fun changeReceiptDisplay()

    fun changeBackground()

    fun showImageSelected(success: Boolean)

    fun startDebugScreen()
}
