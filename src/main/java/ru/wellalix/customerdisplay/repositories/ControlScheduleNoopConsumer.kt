/*
 * Accepts schedule and repeat pairs and does nothing with them.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

import ru.wellalix.customerdisplay.model.entities.Schedule

object ControlScheduleNoopConsumer : Consumer<Pair<List<Schedule>, Long>> {
	override fun accept(t: Pair<List<Schedule>, Long>) {

	}
}
