/*
 * Forwards each throwable to AdRepository.logException; nothing is rethrown or emitted afterwards.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.logException

internal object DebugAdLoadErrorLogger: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        AdRepository.logException(e)
    }
}
