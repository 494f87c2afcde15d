/*
 * Pairs an untyped schedule list with a Long. A non-Long second value throws ClassCastException,
 * while the list's elements go unchecked.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.BiFunction

import ru.wellalix.customerdisplay.model.entities.Schedule

class ScheduleRepeatsCombiner : BiFunction<Any, Any, Pair<List<Schedule>, Long>> {
	override fun apply(t1: Any, t2: Any): Pair<List<Schedule>, Long> {
		t2 as Long
		@Suppress("UNCHECKED_CAST")
		t1 as List<Schedule>
		return t1 to t2
	}
}
