/*
 * On a true result, blocks the calling thread for 30 seconds, then calls
 * AdRepository.refreshAdData(); false does nothing.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

internal object DebugAdLoadResultRefresher: Consumer<Boolean> {
    override fun accept(result: Boolean) {
        if (result) {
            Thread.sleep(30_000L)
            AdRepository.refreshAdData()
        }
    }
}
