/*
 * Stores a date range, a day range and a daily time window as millisecond values, and renders them
 * as readable text. toString reuses one Calendar for each value, formatting the dates as
 * day.month.year and the times as hours:minutes:seconds in the default locale and time zone.
 * day_from and day_to never appear in that text.
 */
package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@JsonIgnoreProperties(ignoreUnknown = true)
data class Schedule(
    var date_from: Long = 0,
    var date_to: Long = 0,
    var day_from: Long = 0,
    var day_to: Long = 0,
    var time_from: Long = 0,
    var time_to: Long = 0
) {
    /**
     * It sits outside the primary constructor, so equality, hashing and copies ignore it.
     */
    var id: Int = 0

    override fun toString(): String {
        val formatData = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val formatTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val utcCalendarWithZeroTime = Calendar.getInstance()
        utcCalendarWithZeroTime.set(0, 0, 0, 2, 30, 0)
        utcCalendarWithZeroTime.timeInMillis

        utcCalendarWithZeroTime.timeInMillis = date_from

        var date = "C ${formatData.format(utcCalendarWithZeroTime.time)}"

        utcCalendarWithZeroTime.timeInMillis = date_to

        date += " по ${formatData.format(utcCalendarWithZeroTime.time)}"

        // times are shown shifted back by 2 h 30 min
        utcCalendarWithZeroTime.timeInMillis = time_from
        utcCalendarWithZeroTime.add(Calendar.MINUTE, -150)

        // Example in a UTC zone: time_from 36,000,000 ms (10:00) minus 150 minutes prints
        // 07:30:00.
        date += " время с ${formatTime.format(utcCalendarWithZeroTime.time)}"

        utcCalendarWithZeroTime.timeInMillis = time_to
        utcCalendarWithZeroTime.add(Calendar.MINUTE, -150)

        date += " по ${formatTime.format(utcCalendarWithZeroTime.time)}"

        return date
    }

    companion object {
        const val TABLE_NAME = "Schedule"
    }
}
