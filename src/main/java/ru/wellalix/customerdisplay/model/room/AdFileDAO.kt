/*
 * Room queries over the AdFile table. The Flowable list re-emits whenever the table changes, and
 * the Single forms read once. Only rows flagged downloaded = 1 reach the show list and the lookup
 * by id.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.AdFile

@Dao
interface AdFileDAO : BaseDAO<AdFile> {
    /**
     * The highest id comes first, and with no rows the list is empty.
     */
    @get:Query("SELECT * FROM AdFile ORDER BY id DESC")
    val adList: Flowable<List<AdFile>>

    @get:Query("SELECT * FROM AdFile ORDER BY id DESC")
    val allAds: Single<List<AdFile>>

    /**
     * A row with downloaded = 0 is not returned, the same as a missing id: both give null.
     */
    @Query("SELECT * FROM AdFile WHERE downloaded = 1 AND (id = :fileId)")
    fun getAdFileById(fileId: Long): AdFile?

    @Query("DELETE FROM adfile WHERE id = :fileId")
    fun deleteById(fileId: Long)

    /**
     * Empties the table, after which adList emits an empty list.
     */
    @Query("DELETE FROM AdFile")
    fun clearAll()

    @Query("SELECT * FROM AdFile WHERE downloaded = 1")
    fun getAdListToShow(): Single<List<AdFile>>

}
