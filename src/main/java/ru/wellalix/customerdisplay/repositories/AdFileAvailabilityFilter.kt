/*
 * Passes an ad when its fileId is -1 or when SettingsRepository.wakeUpDevice() returns true.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object AdFileAvailabilityFilter: Predicate<AdFile> {
    override fun test(t: AdFile): Boolean {
        return t.fileId == -1L || SettingsRepository.wakeUpDevice()
    }
}
