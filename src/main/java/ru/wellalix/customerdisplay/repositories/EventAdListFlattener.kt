/*
 * Turns an ad list into a Flowable that emits each element in list order; an empty list completes
 * at once.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Flowable
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object EventAdListFlattener: Function<List<AdFile>, Flowable<AdFile>> {
    override fun apply(t: List<AdFile>): Flowable<AdFile> {
        return Flowable.fromIterable(t)
    }
}
