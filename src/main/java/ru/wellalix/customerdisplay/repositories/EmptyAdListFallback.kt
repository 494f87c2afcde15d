/*
 * Turns a Room EmptyResultSetException into a Single of an empty ad list, so an empty query result
 * reads as success; every other throwable is re-emitted through Single.error.
 */
package ru.wellalix.customerdisplay.repositories

import androidx.room.EmptyResultSetException
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object EmptyAdListFallback: Function<Throwable, SingleSource<out List<AdFile>>>{
    override fun apply(t: Throwable): SingleSource<out List<AdFile>> {
        return if (t is EmptyResultSetException)
            Single.just(arrayListOf<AdFile>())
        else
            Single.error(t)
    }
}
