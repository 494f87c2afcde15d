/*
 * Validates debug-screen input and tells the bound DebugView which error to show or where to go.
 * showFile checks the URL first, then rejects the duration if it is blank, non-numeric, unparsable
 * or zero, so each case gets its own error. saveAddress stores a server address only when it
 * matches the platform web-URL pattern.
 */
package ru.wellalix.customerdisplay.ui.debug

import android.util.Patterns
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.isNumber
import ru.wellalix.customerdisplay.isValidUrl
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class DebugPresenter : BasePresenter<DebugView> () {

    fun showFile(url: String, duration: String) {

        if (!isValidUrl(url)) {
            view?.showUrlEditTextError()
            return
        }

        if (duration.isBlank()) {
            view?.showNullDurationEditTextError()
            return
        }

        if (!duration.isNumber()) {
            view?.showDurationEditTextError()
            return
        }

        // toLong can still throw after the isNumber check, for example on a value beyond Long
        // range, and that case reuses the duration error.
        val value: Long
        try {
            value = duration.toLong()
        }
        catch (e: NumberFormatException) {
            view?.showDurationEditTextError()
            return
        }

        // A zero duration passes parsing but is rejected with the same error as a non-numeric one.
        if (value == 0L) {
            view?.showDurationEditTextError()
            return
        }

        view?.toReceiptActivity(url, value)
    }

    fun onBackPressed() {
        // blockingGet makes the caller wait for the offline flag even though the lookup runs on
        // the io scheduler.
        if (ShopRepository.isOffline().subscribeOn(Schedulers.io()).blockingGet()) {
            view?.toSignInScreen()
        }
        else {
            view?.startMenuScreen()
        }
    }

    fun saveAddress(address: String) {
        // Only the empty string gets this error; a string of spaces falls through to the pattern
        // check.
        if (address.isEmpty()) {
            view?.showEmptyUrlAddressServerError()
            return
        }

        if (Patterns.WEB_URL.matcher(address).matches()) {
            SettingsRepository.saveAddressServer(address)
            view?.showMessage("Адрес сервера изменен")
        }
        else {
            view?.showUrlAddressServerError()
        }

    }


}
