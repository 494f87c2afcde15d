/*
 * Keeps per-file ad display statistics in the Room database and sends them to the server.
 * upsertAdReport loads a file's report, or starts a new one, adds one display's duration and
 * count, and writes it back. sendAdReports posts a batch of reports. Database work started here
 * runs on the io scheduler and is collected in one CompositeDisposable.
 */
package ru.wellalix.customerdisplay.repositories

import androidx.room.EmptyResultSetException
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.entities.AdReport
import ru.wellalix.customerdisplay.model.pojo.AdReportRequest
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor

object AdReportRepository {

    private val disposable = CompositeDisposable()
    /**
     * Starts at 0, so subscribers get a value before any send succeeds. Each successful send
     * replaces it with the current UTC time in milliseconds.
     */
    val adReportLastSentTime: BehaviorRelay<Long> = BehaviorRelay.createDefault(0L)


    fun upsertAdReport(
        fileId: Long,
        duration: Long,
        increaseAmount: Boolean,
        contentType: String
    ) {
        // A fileId of -1 is treated as no file, so nothing is read or written.
        if (fileId == -1L) return

        Database.roomDatabase.adReportDAO
            .getAdReport(fileId)
            .onErrorResumeNext {
                // A missing row becomes a fresh AdReport, so a file's first display creates its
                // report. Any other error goes on to the logger.
                if (it is EmptyResultSetException) Single.just(AdReport())
                else Single.error(it)
            }
            .map { adReport ->
                adReport.apply {
                    this.fileId = fileId
                    this.contentType = contentType
                    // Example: a stored report with amount 3 and duration 40, given duration 10
                    // and increaseAmount true, becomes amount 4 and duration 50. With false, only
                    // the duration grows.
                    displayAmount += if (increaseAmount) 1 else 0
                    displayOverallDuration += duration
                    this.lastDisplayTime = getUtcTimeInMillis()
                    // The ad's own display counter is raised only when the report's amount is.
                    if (increaseAmount) AdRepository.increaseAmountDisplayForAdFile(fileId)
                }

                // The merged report is written back inside map, and the empty success handler
                // ignores the result.
                Database.roomDatabase.adReportDAO.insert(adReport)
            }
            .subscribeOn(Schedulers.io())
            .subscribe(
                {},
                { logException(this, it) })
            .addTo(disposable)
    }

    /**
     * Emits whether the server accepted the batch. On true, the status timer is reset, the send
     * time is published and the sent reports are deleted. On false or on error, the reports are
     * kept for a later send.
     */
    fun sendAdReports(adReports: List<AdReport>): Single<Boolean> =
        RetrofitService.service
            .sendAdReports(AdReportRequest(adReports))
            .map { it.operation.isSuccessful }
            .doOnSuccess { isSuccess ->
                if (isSuccess) {
                    SendDeviceStatusReportInteractor.updateTimer()
                    adReportLastSentTime.accept(getUtcTimeInMillis())
                    Database.roomDatabase.adReportDAO.delete(*adReports.toTypedArray())
                }
            }

    fun clearAdReports() {
        // The clear runs only when subscribed, so it happens on the io thread and completes after
        // clear returns.
        Completable.create {
            Database.roomDatabase
                .adReportDAO
                .clear()
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                {},
                { logException(this, it) }
            ).addTo(disposable)
    }
}
