/*
 * Predicate that ignores the ad itself; every ad passes or fails by
 * SettingsRepository.wakeUpDevice().
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object WakeUpDeviceFilter: Predicate<AdFile>{
    override fun test(t: AdFile): Boolean {
        return SettingsRepository.wakeUpDevice()
    }
}
