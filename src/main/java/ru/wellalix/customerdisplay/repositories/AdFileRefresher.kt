/*
 * Merges a freshly listed ad file with its stored row and marks it as listed. It then loads,
 * updates or inserts the file according to its content type and emits whether that worked.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Делегат на загрузку файлов в случае их ротации
 */
internal object AdFileRefresher: Function<AdFile, Single<Boolean>> {
    @SuppressLint("CheckResult")
    override fun apply(adFile: AdFile): Single<Boolean> {
        // сохраняем счетчик показов файла, если он есть
        val dbAdFile = AdRepository.getAdFileById(adFile.fileId)
        if (dbAdFile != null) {
            adFile.isEventAd = dbAdFile.isEventAd
            adFile.size = dbAdFile.size
            // The stored count and day carry over only when the day matches or the new day is -1.
            // For example, new 3 against stored 3 keeps the count, while new 4 against stored 3
            // keeps the listed count.
            if (adFile.showDay == dbAdFile.showDay || adFile.showDay == -1) {
                adFile.localBroadcasts = dbAdFile.localBroadcasts
                adFile.showDay = dbAdFile.showDay
            }
        }

        // помечаем файл как присутствующий в списке объявлений
        adFile.inAdsList = true
        return if (adFile.contentType == "advertising_material") {
            // A file that is already on disk only gets its row refreshed, with no download, and
            // true is emitted.
            if (AdRepository.isAdAlreadyLoaded(adFile)) {
                AdRepository.updateAdFileRow(adFile)
                Single.just(true)
            } else {
                AdRepository.loadAdFile(adFile)
            }
        } else if (adFile.contentType == "questionnaire") {
            // The row is inserted first; QuestionnaireInserter then writes the questions and emits
            // true.
            AdRepository.insertAdFileRow(adFile)
            Single.just(adFile.questions)
                    .map(QuestionnaireInserter(adFile))
        } else {
            // Any other content type is skipped and emits false.
            Single.just(false)
        }
    }
}
