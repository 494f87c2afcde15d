/*
 * Sends the stored questionnaire reports on a new thread once the service is created, unless
 * ShopRepository reports the shop offline. The single subscription field links the send started in
 * onCreate to its cancellation in onDestroy.
 */
package ru.wellalix.customerdisplay.reportsendservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.interactors.SendQuestionnaireReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.repositories.ShopRepository

class QuestionnaireReportSendService : Service() {

    private var sendQuestionnaireReportsSubscription: Disposable? = null
    private val sendQuestionnaireReportInteractor = SendQuestionnaireReportInteractor()


    override fun onCreate() {
        super.onCreate()

        subscribeSendQuestionnaireReports()
    }

    private fun subscribeSendQuestionnaireReports() {
        // blockingGet makes onCreate wait for the io-thread result, so the offline decision is
        // made before the service finishes creating.
        val isOffline = ShopRepository.isOffline()
                .subscribeOn(Schedulers.io())
                .blockingGet()
        // Returning here leaves the subscription null, and onDestroy then has nothing to dispose.
        if (isOffline) return

        // Only errors are acted on, by logging them; a completed send leaves the disposable in
        // place, and onDestroy skips it because it is already disposed.
        sendQuestionnaireReportsSubscription = sendQuestionnaireReportInteractor.sendReports()
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        {},
                        { logException(this, it) }
                )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing cancels a send still in progress if the service is destroyed before the send
        // ends.
        if (sendQuestionnaireReportsSubscription != null && !sendQuestionnaireReportsSubscription!!.isDisposed) sendQuestionnaireReportsSubscription!!.dispose()
    }

    override fun onBind(intent: Intent?): IBinder = TODO("not implemented")
}
