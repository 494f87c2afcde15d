/*
 * Completable source that clears every ad row through the ad DAO, then completes; a throw from
 * clearAll skips onComplete.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import ru.wellalix.customerdisplay.model.room.Database

internal object ClearAdDataSubscriber: CompletableOnSubscribe{
    override fun subscribe(emitter: CompletableEmitter) {
        Database.roomDatabase.adDao.clearAll()
        emitter.onComplete()
    }
}
