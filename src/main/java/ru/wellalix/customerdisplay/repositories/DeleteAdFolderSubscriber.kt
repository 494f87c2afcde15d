/*
 * Completable source that deletes the whole AD_FOLDER through deleteFileFromMemory when
 * subscribed, then signals completion.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.CompletableObserver
import io.reactivex.CompletableSource

internal object DeleteAdFolderSubscriber: CompletableSource {
    override fun subscribe(co: CompletableObserver) {
        AdRepository.deleteFileFromMemory(AdRepository.AD_FOLDER)
        co.onComplete()
    }
}
