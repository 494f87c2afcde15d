/*
 * Mapper that clears an ad's isEventAd flag and saves the row through AdRepository, returning
 * Unit.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object ClearEventAdFlag: Function<AdFile, Unit> {
    override fun apply(t: AdFile) {
        t.isEventAd = false
        AdRepository.updateAdFileRow(t)
    }
}
