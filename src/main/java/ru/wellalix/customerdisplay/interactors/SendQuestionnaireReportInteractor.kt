/*
 * Builds a stream that uploads stored questionnaire reports together with stats to the server.
 * Connectivity, an hourly timer, the debounced report list paired with the stats list, and the
 * unlocked setting are merged with combineLatest, so a send check runs whenever any of them emits.
 * Each check passes a gate on the last send time, non-empty stats and the lock state. Send errors
 * are logged and turned into false, so one failure does not end the stream.
 */
package ru.wellalix.customerdisplay.interactors

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.utcTimeInMillis
import java.util.concurrent.TimeUnit

class SendQuestionnaireReportInteractor {

    /**
     * One hour, or 3,600,000 ms. It is both the timer period and the minimum gap between sends.
     */
    private val SEND_FREQUENCY = TimeUnit.HOURS.toMillis(1)

    /**
     * Each emitted Boolean is the result of one send attempt. A caller gets nothing until every
     * source has emitted at least once.
     */
    fun sendReports(): Flowable<Boolean> {
        val networkStatusFlowable = ReactiveNetwork
            .observeNetworkConnectivity(CDApp.customerDisplayApp.applicationContext)
            .toFlowable(BackpressureStrategy.LATEST)

        // The first tick comes at once, so the first check does not wait an hour for the timer.
        val timerFlowable = Flowable.interval(0, SEND_FREQUENCY, TimeUnit.MILLISECONDS)

        // With the debounce, report changes less than 30 s apart count as one, and the pair
        // updates 30 s after the last change.
        val questionnaireReportCombinedFlowable = Flowables.combineLatest(
            Database.roomDatabase.questionnaireReportDAO
                .questionnaireReportList
                .debounce(30, TimeUnit.SECONDS),
            Database.roomDatabase.statsDAO.statsReportList
        )

        // Locked values are dropped here, so combineLatest keeps the last unlocked value after a
        // lock. That is why the filter below also checks SettingsRepository.getIsLocked().
        val isLockedFlowable = Database.roomDatabase.settingsDao.getIsLockedFromServer()
            .filter {
                !it.toBoolean()
            }

        return Flowable.combineLatest(
            networkStatusFlowable,
            timerFlowable,
            questionnaireReportCombinedFlowable,
            isLockedFlowable,
            { networkStatus, _, questionnaireReportsAndStats, _ ->
                networkStatus to questionnaireReportsAndStats
            }
        ).filter { (_, questionnaireReportsAndStats) ->
            // Send at most once per SEND_FREQUENCY and only when there are stats to send
            utcTimeInMillis - QuestionnaireReportRepository.questionnaireReportLastSentTime.value!! >= SEND_FREQUENCY
                    && questionnaireReportsAndStats.second.isNotEmpty()
                    && !SettingsRepository.getIsLocked()
		}
            .map { (_, questionnaireReportsAndStats) ->
                questionnaireReportsAndStats
            }.flatMapSingle { (questionnaireReports, stats) ->
				QuestionnaireReportRepository.sendQuestionnaireReports(questionnaireReports, stats)
					.doOnError { logException(error = it) }
					.onErrorReturnItem(false)
			}
	}
}
