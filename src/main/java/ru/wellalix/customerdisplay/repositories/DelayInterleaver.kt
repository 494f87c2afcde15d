/*
 * Reshapes the ad list by AdRepository.durationDelay: positive values interleave delay entries, -1
 * empties the list, and zero or other negatives return it untouched.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import java.util.ArrayList
import ru.wellalix.customerdisplay.model.entities.AdFile

internal object DelayInterleaver: Function<List<AdFile>, List<AdFile>>{
    override fun apply(t: List<AdFile>): List<AdFile> {
        return if (AdRepository.durationDelay > 0) {
            // A delay entry follows every ad
            val adAndDelayList = ArrayList<AdFile>()
            t.forEach {
                adAndDelayList.add(it)
                // With delay 5, [A, B] becomes [A, AdFile(5), B, AdFile(5)], so the list always
                // ends on a delay entry.
                adAndDelayList.add(
                    AdFile(AdRepository.durationDelay)
                )
            }
            adAndDelayList
        }
        else if (AdRepository.durationDelay == -1L) {
            emptyList()
        }
        else t
    }
}
