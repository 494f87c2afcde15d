/*
 * Forwards any error from the schedule control stream to AdRepository.logException.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

import ru.wellalix.customerdisplay.logException

object ControlScheduleLogConsumer : Consumer<Throwable> {
	override fun accept(throwable: Throwable) {
		AdRepository.logException(throwable)
	}
}
