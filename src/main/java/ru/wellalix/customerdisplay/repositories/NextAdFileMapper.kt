package ru.wellalix.customerdisplay.repositories

import io.reactivex.Flowable
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Функция на получение следующего файла рекламы
 */
internal object NextAdFileMapper : Function<List<AdFile>, Flowable<AdFile>> {
    /**
     * Publishes the list even when empty; an empty list marks ads unavailable and emits one blank
     * AdFile.
     */
    override fun apply(adFiles: List<AdFile>): Flowable<AdFile> {
        AdRepository.adsFiles.accept(adFiles)
        return if (adFiles.isEmpty()) {
            AdRepository.adAvailability.accept(false)
            Flowable.just(AdFile()).doOnNext (CustomDelayConsumer)
        } else {
            AdRepository.queueAdsFiles.addAll(adFiles)
            AdRepository.runControlSchedule()
            // poll() takes the queue head; AdFileAvailabilityFilter decides whether it is emitted.
            Flowable.just(AdRepository.queueAdsFiles.poll())
                    .filter(AdFileAvailabilityFilter)
        }
    }
}
