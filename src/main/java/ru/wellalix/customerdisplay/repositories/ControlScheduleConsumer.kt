/*
 * Checks the latest schedules. With no current schedule it reboots the ad queue, and when it is
 * time to sleep it locks the screen and disposes everything in compositeDisposableSchedule.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log

import io.reactivex.functions.Consumer

import ru.wellalix.customerdisplay.model.entities.Schedule

object ControlScheduleConsumer : Consumer<Pair<List<Schedule>, Long>> {
	override fun accept(t: Pair<List<Schedule>, Long>) {
		val schedules = t.first
		val isNoSchedule = AdRepository.getCurrentSchedule(schedules) == null
		if (isNoSchedule) AdRepository.rebootQueue()
		if (AdRepository.isTimeToSleep(schedules)) {
			Log.d("AdRepository", "lockScreen")
			SettingsRepository.lockScreen()
			AdRepository.compositeDisposableSchedule.clear()
		}
	}
}
