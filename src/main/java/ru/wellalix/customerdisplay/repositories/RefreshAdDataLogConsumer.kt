/*
 * Forwards any error from the ad data refresh to AdRepository.logException.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

import ru.wellalix.customerdisplay.logException

object RefreshAdDataLogConsumer : Consumer<Throwable> {
	override fun accept(t: Throwable) {
		AdRepository.logException(t)
	}
}
