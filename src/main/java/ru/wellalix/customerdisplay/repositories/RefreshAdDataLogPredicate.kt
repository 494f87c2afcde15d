/*
 * Logs each error, blocks the calling thread for ERROR_DELAY_TIME, then accepts the error by
 * returning true.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate

import ru.wellalix.customerdisplay.logException

object RefreshAdDataLogPredicate : Predicate<Throwable> {
	override fun test(e: Throwable): Boolean {
		AdRepository.logException(e)
		Thread.sleep(AdRepository.ERROR_DELAY_TIME)
		return true
	}
}
