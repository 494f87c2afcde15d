package ru.wellalix.customerdisplay.interactors

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.Flowables
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import java.util.concurrent.TimeUnit

class SendAdReportInteractor {

    /**
     * Частота обновления отчета по показам о рекламе в базе данных (секунды)
     */
    private val UPSERT_FREQUENCY = 2L

    /**
     * Интервал, с которым просматриваем, надо ли отправлять отчеты по показу рекламной информации
     */
    private val SEND_FREQUENCY = TimeUnit.HOURS.toMillis(1)

    private val upsertingCompositeDisposable = CompositeDisposable()

    /**
     * Если true, то вставка/обновление отчета о показе рекламы приостановлено
     */
    private val pauseFlag = BehaviorRelay.createDefault(true)


    /**
     * Вставка/обновление отчета о просмотре рекламного контента в БД
     */
    fun updateAdReportInDb(fileId: Long, duration: Long, contentType: String) {
        // Clearing cancels the previous stream first, so its doOnCancel writes that file's final
        // record before a new file starts counting.
        upsertingCompositeDisposable.clear()
        var playingDurationRecord = 0L

        Flowables.combineLatest(
            pauseFlag.toFlowable(BackpressureStrategy.LATEST),
            Flowable.interval(UPSERT_FREQUENCY, TimeUnit.SECONDS)
        ) { isPause, repeats -> isPause to repeats }
            .distinctUntilChanged { old, new ->
                new.second == old.second
            }
            .doOnNext {
                playingDurationRecord += UPSERT_FREQUENCY
            }
            .filter {
                // Ticks while paused still add to playingDurationRecord but write nothing.
                !it.first
            }
            .doOnNext {
                AdReportRepository.upsertAdReport(
                    fileId = fileId,
                    duration = TimeUnit.SECONDS.toMillis(UPSERT_FREQUENCY),
                    increaseAmount = false,
                    contentType = contentType
                )
            }
            .doOnCancel {
                // Если воспроизведение остановлено не на паузе, можно быть до конца уверенным, что реклама показана вся
                if (!pauseFlag.value!!) {
                    // Writes the remainder of the duration and marks the content completed, only
                    // when the stream is cancelled while not paused.
                    AdReportRepository.upsertAdReport(
                        fileId = fileId,
                        duration = TimeUnit.SECONDS.toMillis(duration - playingDurationRecord),
                        increaseAmount = true,
                        contentType = contentType
                    )
                }
            }
            .subscribe({

            }, {
                logException(it)
            })
            .addTo(upsertingCompositeDisposable)
    }

    /**
     * Прервать обновление таблицы отчетов по показу рекламы в БД
     */
    fun pauseUpdatingAdReportInDb() {
        // The flag starts as true, so a new stream writes nothing until this is called with false.
        pauseFlag.accept(true)
    }

    /**
     * Продолжить обновление таблицы отчетов по показу рекламы в БД
     */
    fun startUpdatingAdReportInDB() {
        pauseFlag.accept(false)
    }

    /**
     * Остановить поток обновления таблицы отчетов по показу рекламы в БД
     */
    fun stopUpdatingAdReportInDB() {
        // clear() keeps the container reusable and fires doOnCancel, so a final record is written
        // unless paused.
        upsertingCompositeDisposable.clear()
    }


    /**
     * Отправка отчетов по показу рекламы в зависимости от наличия сети
     */
    fun sendReports(): Flowable<Boolean> {
        // Nothing is emitted until every source has emitted once. The lock source is filtered, and
        // the lock is read again before each send, so while locked nothing is sent. Checks run at
        // once, then hourly, and on any network, list or lock change.
        return Flowables.combineLatest(
            ReactiveNetwork
                .observeNetworkConnectivity(CDApp.customerDisplayApp.applicationContext)
                .toFlowable(BackpressureStrategy.LATEST),
            Flowable.interval(0, SEND_FREQUENCY, TimeUnit.MILLISECONDS),
            Database.roomDatabase.adReportDAO.adReportList,
            Database.roomDatabase.settingsDao.getIsLockedFromServer().filter { !it.toBoolean() }
        ) { network, _, adReportList, _ ->
            network to adReportList
        }
            .filter {
                (getUtcTimeInMillis() - AdReportRepository.adReportLastSentTime.value!!) >= SEND_FREQUENCY
                        && it.second.isNotEmpty()
                        && !SettingsRepository.getIsLocked()
            }
            .flatMapSingle {
                // A failed send becomes false, so the outer stream keeps running.
                AdReportRepository.sendAdReports(it.second)
                    .doOnError { throwable ->
                        logException(throwable)
                    }
                    .onErrorReturnItem(false)
            }

    }
}
