/*
 * Predicate that keeps only ads whose isEventAd flag is set, dropping all others.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object EventAdFilter: Predicate<AdFile>{
    override fun test(t: AdFile): Boolean {
        return t.isEventAd
    }
}
