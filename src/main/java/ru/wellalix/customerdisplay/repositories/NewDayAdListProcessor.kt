/*
 * Returns the list unchanged after side effects: checkNewDay runs first, then the delay computed
 * from the list is stored in both durationDelay and _delayBetweenAd.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object NewDayAdListProcessor : Function<List<AdFile>, List<AdFile>> {
    override fun apply(t: List<AdFile>): List<AdFile> {
        AdRepository.checkNewDay(t)
        AdRepository.durationDelay = AdRepository.calculateAdDelay(t)
        AdRepository._delayBetweenAd = AdRepository.durationDelay
        return t
    }
}
