/*
 * Treats two schedule pairs as equal when their Long parts match, ignoring the schedule lists
 * entirely.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.BiPredicate

import ru.wellalix.customerdisplay.model.entities.Schedule

object SameRepeatsPredicate : BiPredicate<Pair<List<Schedule>, Long>, Pair<List<Schedule>, Long>> {
	override fun test(
			t1: Pair<List<Schedule>, Long>,
			t2: Pair<List<Schedule>, Long>
	): Boolean = t1.second == t2.second
}
