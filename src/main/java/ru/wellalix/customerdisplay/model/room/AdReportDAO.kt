/*
 * Room access to ad reports, keyed on the ad file they belong to.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.AdReport

@Dao
interface AdReportDAO : BaseDAO<AdReport> {
    @get:Query("SELECT * FROM AdReport Order By id DESC")
    val adReportList: Flowable<List<AdReport>>

    /**
     * With no matching row, Room's Single fails with EmptyResultSetException rather than emitting
     * null.
     */
    @Query("SELECT * FROM AdReport WHERE adFileId = :fileId")
    fun getAdReport(fileId: Long): Single<AdReport?>

    /**
     * Removes every report whose adFileId matches, not a report picked by its own id.
     */
    @Query("DELETE FROM AdReport WHERE adFileId = :fileId")
    fun deleteById(fileId: Long)

    @Query("DELETE FROM AdReport")
    fun clear()
}
