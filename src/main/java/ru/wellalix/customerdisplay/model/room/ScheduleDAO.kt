/*
 * Keeps the schedule table, whose whole contents saveSchedule replaces.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.Schedule

@Dao
abstract class ScheduleDAO : BaseDAO<Schedule> {

    @Query("SELECT * FROM schedule")
    abstract fun getSchedule(): Flowable<List<Schedule>>

    @Query("SELECT * FROM schedule")
    abstract fun getListSchedule(): Single<List<Schedule>>

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM schedule")
    abstract fun clearAll(): Int

    /**
     * Clearing and inserting run in one transaction, so a failed insert rolls back the delete. An
     * empty list leaves the table empty.
     */
    @Transaction
    open fun saveSchedule(scheduleList: List<Schedule>) {
        clearAll()
        scheduleList.forEach { schedule -> insert(schedule) }
    }
}
