/*
 * Runs the ad playback loop and reports what was shown. Subscribing to subscribeAd starts
 * refreshAdList, which takes each next item from AdRepository, waits through CustomDelay, then
 * either publishes an ad file to currentAdToShow or launches a questionnaire, records a report and
 * waits for the item's duration. Each finished item pushes a value into delayTimeBeforeAdShow, and
 * zip pairs these values with shown files. pauseFlag is shared between stopAds/startAds and the
 * loop, and cancelling the subscription clears the loop.
 */
package ru.wellalix.customerdisplay.interactors

import android.util.Log
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.ui.debug.CustomDelay

class AdProvider {
    private val TAG: String = "AdProvider"

    /**
     * PublishRelay keeps no last value, so a file accepted while nobody subscribes to subscribeAd
     * is lost.
     */
    internal val currentAdToShow: PublishRelay<File> = PublishRelay.create<File>()
    /**
     * Starts at 0 so the first file can be zipped at once; after that it gets 1L per finished
     * item, or -1L on error.
     */
    private val delayTimeBeforeAdShow = BehaviorRelay.createDefault(0L)

    private val compositeDisposable = CompositeDisposable()

    private val sendAdReportInteractor: SendAdReportInteractor =
        SendAdReportInteractor()

    private val pauseFlag = BehaviorRelay.createDefault(false)

    companion object {
        // Only a positive index from addInQueue triggers callNextAd; for example, index 0 returns
        // 0 without calling it.
        fun runEventAd(id: Long):Long {
            val index = AdRepository.addInQueue(id)
            if (index > 0L) {
                callNextAd()
            }
            return index
        }
        fun callNextAd() {
            CustomDelay.callNext()

        }
    }

    fun stopAdReportUpdating() {
        sendAdReportInteractor.pauseUpdatingAdReportInDb()
    }

    fun startAdReportUpdating() {
        sendAdReportInteractor.startUpdatingAdReportInDB()
    }

    fun stopAds() {
        pauseFlag.accept(true)
        CustomDelay.callNext()
    }

    fun startAds() {
        pauseFlag.accept(false)
        CustomDelay.callNext()
    }


    fun subscribeAdAvailability(): Flowable<Boolean> {
        return AdRepository.adAvailability
                .toFlowable(BackpressureStrategy.LATEST)
                .distinctUntilChanged()
    }

    fun subscribeAd(): Flowable<File> {
        // Zip pairs the nth file with the nth delay value and discards the value.
        return Flowable.zip(currentAdToShow.toFlowable(BackpressureStrategy.LATEST),
                delayTimeBeforeAdShow.toFlowable(BackpressureStrategy.LATEST),
                BiFunction<File, Long, File> { adFileToShow, _ ->
                    Log.i(TAG, "adFileToShow: $adFileToShow")
                    adFileToShow
                })
                .doOnSubscribe { refreshAdList() }
                .doOnCancel {
                    // Stops the refresh chain and report updates when the consumer cancels.
                    compositeDisposable.clear()
                    sendAdReportInteractor.stopUpdatingAdReportInDB()
                }
    }

    init {
        AdRepository.clearQueue()
    }


    private fun refreshAdList() {
        // Clearing first keeps a single chain running when this method calls itself again.
        compositeDisposable.clear()
        AdRepository.getNextAdFile()
                .doOnNext {
                    // Availability is reset before every item and set back to true only after an
                    // ad file loads.
                    AdRepository.adAvailability.accept(false)

                    CustomDelay.delay(100, TimeUnit.MILLISECONDS)

                    // While paused, each item waits an extra 10 seconds and is then dropped by the
                    // filter below.
                    if (pauseFlag.value == true) CustomDelay.delay(10, TimeUnit.SECONDS)
                }
                .filter { pauseFlag.value != true }
                .filter { it.duration > 0L }
                .flatMapSingle { adFile ->

                    EventsRepository.stopQuestionnaire(true) // Прервываем отображение анкеты
                    // An item with fileId -1 passes through without being shown, and no report is
                    // written for it.
                    if (adFile.fileId == -1L) {
                        Single.just(adFile)
                    } else if (adFile.contentType == "advertising_material") {
                        AdRepository.getAdFileForShowing(adFile)
                                .doOnSuccess {
                                    currentAdToShow.accept(it)
                                    AdRepository.adFromEventChannel = adFile.adFromEventChannel
                                    AdRepository.adAvailability.accept(true)
                                }
                                .doOnError {
                                    AdRepository.adAvailability.accept(false)
                                }
                                .flatMap { Single.just(adFile) }
                                .onErrorResumeNext {
                                    Single.just(adFile)
                                }
                    } else {
                        // Any content type other than advertising material is looked up as a
                        // questionnaire by its id.
                        Database.roomDatabase.getQuestionnaireDAO().getQuestionnaireById(adFile.fileId.toInt())
                                .map { questionnaire ->
                                    EventsRepository.launchQuestionnaire(questionnaire, true)
                                    return@map adFile
                                }.onErrorResumeNext {
                                    Single.just(adFile)
                                }
                    }

                }
                .doOnNext {
                    // Blocks this thread until the offline check returns.
                    if (!ShopRepository.isOffline().subscribeOn(Schedulers.io()).blockingGet() && it.fileId != -1L) {
                        sendAdReportInteractor.updateAdReportInDb(it.fileId, it.duration, it.contentType)
                    } else {
                        sendAdReportInteractor.stopUpdatingAdReportInDB()
                    }

                }
                .concatMap {
                    Flowable.just(it)
                            .doOnNext {
                                // The wait is the duration in seconds plus 600 ms; for example,
                                // duration 5 gives 5600 ms.
                                CustomDelay.delay((it.duration * 1000L) + 600L, TimeUnit.MILLISECONDS)
                            }
                }
                .map { 1L }
                .onErrorReturn { -1L }
                .subscribeOn(Schedulers.newThread())
                .doOnComplete { refreshAdList() }
                .subscribe(delayTimeBeforeAdShow)

                .addTo(compositeDisposable)
    }
}
