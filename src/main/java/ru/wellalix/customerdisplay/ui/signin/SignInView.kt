/*
 * Screen contract the sign-in presenter drives: calls that render loading, error and key state and
 * that open other screens.
 */
package ru.wellalix.customerdisplay.ui.signin

import ru.wellalix.customerdisplay.ui.IView

interface SignInView : IView {
    fun setErrorMessage(errorMessage: String)

    fun scanQR()

    fun signUp()

    fun startMenuScreen()

    fun startDebugScreen()

    fun setKeyFieldEmptyError()

    fun setStoragePlaceEmptyError()

    fun showErrorMessage(isShowError: Boolean)

    fun setLoading(isLoading: Boolean)

    fun showNetworkErrorMessage()

    fun setStoreKey(text: String)
}
