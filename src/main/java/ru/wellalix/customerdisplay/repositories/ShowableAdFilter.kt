/*
 * Keeps ads showable now: inside their from–to window in UTC millis, with positive duration and
 * displayAmount, and not out of broadcasts today.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import java.util.Calendar
import ru.wellalix.customerdisplay.getUtcCalendarInstance
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object ShowableAdFilter: Function<List<AdFile>, List<AdFile>>{
    override fun apply(t: List<AdFile>): List<AdFile> {
        val currentDay = getUtcCalendarInstance().get(Calendar.DAY_OF_YEAR)
        return t.filter {
            // The time is re-read for each ad, while currentDay is read once for the whole list.
            val utcTimeInMillis = getUtcTimeInMillis()
            it.from <= utcTimeInMillis &&
                    it.to >= utcTimeInMillis &&
                    it.duration > 0 &&
                    it.displayAmount > 0 &&
                    !(it.broadcasts - it.localBroadcasts <= 0 && it.showDay == currentDay)
        }
    }
}
