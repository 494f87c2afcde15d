/*
 * A retry predicate that logs the error, sleeps ERROR_DELAY_TIME on the calling thread and always
 * returns true, so every error asks for another retry.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.logException

internal object DebugAdLoadRetryPredicate: Predicate<Throwable> {
    override fun test(t: Throwable): Boolean {
        AdRepository.logException(t)
        Thread.sleep(AdRepository.ERROR_DELAY_TIME)
        return true
    }
}
