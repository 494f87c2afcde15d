/*
 * For every ad marked isInAdsList, clears the flag, saves the row and deletes the questionnaire
 * whose id is the ad's fileId.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import ru.wellalix.customerdisplay.model.room.Database

internal object ClearAdListSubscriber: ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        AdRepository.getAllAds().filter {
            it.isInAdsList
        }.forEach {
            it.isInAdsList = false
            AdRepository.updateAdFileRow(it)
            Database.roomDatabase.questionnaireDAO.deleteQuestionnaireById(it.fileId.toInt())
        }
        // Completes without ever calling onNext, so subscribers receive no Boolean value.
        emitter.onComplete()
    }
}
