/*
 * Room access to stored events: a one-shot read of all of them, oldest id first, or deletion of
 * them all.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.Event

@Dao
interface EventsDAO : BaseDAO<Event> {
    @get:Query("SELECT * FROM event ORDER BY id")
    val allEvents: Single<List<Event>?>

    @Query("DELETE FROM event")
    fun clear()
}
