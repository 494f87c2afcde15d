/*
 * Room access to stats rows, which can be read live, read once in full or by id, and cleared.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.Stats

@Dao
interface StatsDAO : BaseDAO<Stats> {
    @get:Query("SELECT * FROM Stats")
    val statsReportList: Flowable<List<Stats>>

    /**
     * One-shot read of the same rows that statsReportList streams.
     */
    @get:Query("SELECT * FROM Stats")
    val allReports: Single<List<Stats>?>?

    @Query("SELECT * FROM Stats WHERE id = :id")
    fun getStats(id: Int): Single<Stats?>

    /**
     * Empties the table, after which statsReportList emits an empty list.
     */
    @Query("DELETE FROM Stats")
    fun clear()
}
