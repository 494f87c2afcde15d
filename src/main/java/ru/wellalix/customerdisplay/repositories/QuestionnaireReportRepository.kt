/*
 * Tracks the questionnaire being filled in, stores its answers and per-questionnaire counters in
 * Room, and uploads stored reports. startQuestionnaire opens a fresh report and raises its total
 * counter, updateAnswerReport adds or reuses an answer and rewrites the report row, and
 * onCompleteQuestionnaire raises the completed counter and resets the open report. A receipt
 * passed to eventCheckthrough is matched in the background against stored answers by evaluation
 * object id. After a successful upload only the sent rows are deleted and the send time is
 * published.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import androidx.room.EmptyResultSetException
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.entities.AnswerReport
import ru.wellalix.customerdisplay.model.entities.QuestionnaireReport
import ru.wellalix.customerdisplay.model.entities.Stats
import ru.wellalix.customerdisplay.model.pojo.Checkthrough
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.pojo.QuestionnaireReportRequest
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService

object QuestionnaireReportRepository {
    /**
     * Holds 0 until the first successful upload, then the UTC millis of the latest one.
     */
    var questionnaireReportLastSentTime = BehaviorRelay.createDefault(0L)

    /**
     * The report currently being filled; updateAnswerReport changes the held object in place
     * rather than pushing a new one.
     */
    private var openQuestionnaire = BehaviorRelay.createDefault(
        QuestionnaireReport()
    )
    /**
     * Latest receipt event; an empty Checkthrough here is dropped by the receipt filter below.
     */
    private val checkthroughRelay = BehaviorRelay.createDefault(Checkthrough())

    init {
        // Attach the receipt to every stored answer whose evaluation object matches the receipt id
        Flowables.combineLatest(
            checkthroughRelay.toFlowable(BackpressureStrategy.LATEST),
            Database.roomDatabase.questionnaireReportDAO.questionnaireReportList
        )
            .debounce(1, TimeUnit.SECONDS)
            .filter { (checkthrough, _) -> checkthrough.receipt.isNotEmpty() && checkthrough.receipt_id.isNotEmpty() }
            .filter { (_, listQuestionnaireReport) -> listQuestionnaireReport.isNotEmpty() }
            .flatMap { (checkthrough, listQuestionnaireReport) ->
                Log.d("Event Checkthrough", "DATA: ${checkthrough.receipt}")
                Log.d("Event Checkthrough", "Получить все отчеты : ${listQuestionnaireReport.size}")
                // One receipt can match answers in several reports, and a report is inserted again
                // for each matching answer.
                Flowable.fromIterable(listQuestionnaireReport)
                    .flatMap { report ->
                        Flowable.fromIterable(report.answers)
                            .doOnNext {
                                Log.d(
                                    "Event Checkthrough",
                                    "Ответ : ${it.answerId} GUID: ${it.evaluationObjectGUID}"
                                )
                            }
                            .filter { it.evaluationObjectGUID == checkthrough.receipt_id }
                            .doOnNext {
                                // The answer is changed inside report.answers, so the insert below
                                // writes the new presentation.
                                it.evaluationObjectPresentation = checkthrough.receipt
                                Log.d(
                                    "Event Checkthrough",
                                    " SUCCESS ID = ${checkthrough.receipt_id} RECEIPT = ${checkthrough.receipt}"
                                )
                                // Reset before the insert because the insert makes the report list
                                // emit again; with the receipt still held, the same match would be
                                // applied once more.
                                checkthroughRelay.accept(Checkthrough())
                                Database.roomDatabase.questionnaireReportDAO.insert(report)
                            }
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logException(QuestionnaireReportRepository, it) })
    }

    /**
     * Each start replaces the open report with a new one for this id, dropping the previous one.
     */
    fun startQuestionnaire(questionnaireId: Int) {
        openQuestionnaire.accept(QuestionnaireReport(questionnaireId))
        Database.roomDatabase.statsDAO.getStats(questionnaireId)
            .onErrorResumeNext {
                // A missing row becomes a blank Stats; for id 5 with no row, the map sets id 5 and
                // total 1.
                if (it is EmptyResultSetException) Single.just(Stats())
                else Single.error(it)
            }
            .map {
                it.id = questionnaireId
                it.total++
                Database.roomDatabase.statsDAO.insert(it)
            }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logException(QuestionnaireReportRepository, it) })
    }

    fun updateAnswerReport(question: Question, answerId: String) {
        // Never null: the relay has a default and only non-null reports are pushed into it.
        val questionnaireReport = openQuestionnaire.value!!
        Single.just(questionnaireReport)
            .flatMap {
                Single.just(it.answers)
                    .map {
                        // Reuse needs both question id and answer id to match, so picking another
                        // answer for the same question adds a second entry.
                        for (a in it) {
                            if (a.questionId == question.id && a.answerId == answerId) {
                                return@map a
                            }
                        }
                        // The new answer is appended straight to the open report's list.
                        AnswerReport().apply {
                            questionnaireReport.answers.add(this)
                        }
                    }.map {
                        it.answerId = answerId
                        it.questionId = question.id
                        it.evaluationObjectGUID = question.evaluationObjectItem.guid
                        it.evaluationObjectPresentation = question.evaluationObjectItem.presentation
                        // The row is deleted and inserted again so the stored report carries the
                        // updated answers and answertime.
                        Database.roomDatabase.questionnaireReportDAO.delete(questionnaireReport)
                        questionnaireReport.answertime = getUtcTimeInMillis()
                        Database.roomDatabase.questionnaireReportDAO.insert(questionnaireReport)

                    }
            }

            .subscribeOn(Schedulers.io())
            .subscribe({}, { logException(QuestionnaireReportRepository, it) })

    }

    fun eventCheckthrough(data: Checkthrough) {
        checkthroughRelay.accept(data)
    }

    fun onCompleteQuestionnaire() {
        // The counter goes to the open report's id; the report is reset on success and on error
        // alike.
        val value = openQuestionnaire.value!!
        Database.roomDatabase.statsDAO.getStats(value.id)
            .map { stats ->
                stats.completed++
                Database.roomDatabase.statsDAO.update(stats)
            }
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    openQuestionnaire.accept(QuestionnaireReport())
                },
                {
                    // An error here, such as no stats row for this id, leaves the completed
                    // counter unchanged.
                    logException(QuestionnaireReportRepository, it)
                    openQuestionnaire.accept(QuestionnaireReport())
                }
            )
    }

    fun sendQuestionnaireReports(
        questionnaireReports: List<QuestionnaireReport>,
        stats: List<Stats>
    ): Single<Boolean> {
        // Returns a cold Single with no scheduler set; the caller's subscription decides where the
        // request and the deletions run.
        return RetrofitService.service
            .sendQuestionnaireReports(QuestionnaireReportRequest(questionnaireReports, stats))
            .map { it.operation.isSuccessful }
            .doOnSuccess {
                // On false nothing is deleted, so the same rows remain for the next attempt.
                if (it) {
                    SendDeviceStatusReportInteractor.updateTimer()
                    questionnaireReportLastSentTime.accept(getUtcTimeInMillis())
                    // Only the sent reports and stats rows are deleted; reports written after the
                    // request was built stay for the next send.
                    Database.roomDatabase.questionnaireReportDAO.delete(*questionnaireReports.toTypedArray())
                    Database.roomDatabase.statsDAO.delete(*stats.toTypedArray())
                }
            }
    }

    fun clearQuestionnaireReports() {
        // Stats are cleared before reports; an exception from either clear reaches the error
        // handler, and later steps are skipped.
        Completable.create {
            Database.roomDatabase.statsDAO.clear()
            Database.roomDatabase.questionnaireReportDAO.clear()
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logException(QuestionnaireReportRepository, it) })
    }
}
