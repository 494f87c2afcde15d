/*
 * A Completable source that raises the local broadcast count of one stored ad file and writes the
 * row back.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * Класс инкрементирования счетчика показов рекламы
 */
@SuppressLint("CheckResult")
internal class AdFileDisplayIncrementer(private val fileId: Long): CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        val adFile = AdRepository.getAdFileById(fileId)
        // An unknown id is not an error; the source still completes.
        if (adFile != null) {
            adFile.increaseLocalBroadcasts()
            AdRepository.updateAdFileRow(adFile)
        }
        // Completes in both branches; an exception from the lookup or the update reaches the
        // subscriber as an error instead.
        emitter.onComplete()
    }

}
