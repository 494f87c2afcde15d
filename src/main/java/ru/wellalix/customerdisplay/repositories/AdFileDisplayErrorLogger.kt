/*
 * Passes every throwable it receives to AdRepository.logException and does nothing else; nothing
 * is rethrown.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.logException

internal object AdFileDisplayErrorLogger: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        AdRepository.logException(e)
    }
}
