/*
 * Sends the stored ad reports in the background when the service is created, but only if the shop
 * is not offline. Any failure is logged, and a send that is still running is cancelled when the
 * service is destroyed.
 */
package ru.wellalix.customerdisplay.reportsendservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.interactors.SendAdReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.repositories.ShopRepository

class AdReportSendService : Service() {

    private var sendAdReportsSubscription: Disposable? = null
    private val sendAdReportInteractor = SendAdReportInteractor()


    override fun onCreate() {
        super.onCreate()

        subscribeSendAdReports()
    }

    private fun subscribeSendAdReports() {
        // subscribeOn moves the query to an io thread, but blockingGet still holds onCreate until
        // the offline flag arrives.
        val isOffline = ShopRepository.isOffline()
                .subscribeOn(Schedulers.io())
                .blockingGet()
        // When offline, no send starts and the subscription stays null. onDestroy's null check
        // covers that case.
        if (isOffline) return

        // Success needs no handling; errors are only logged, with the service passed to the
        // logger.
        sendAdReportsSubscription = sendAdReportInteractor.sendReports()
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        {},
                        { logException(this, it) }
                )
    }

    override fun onDestroy() {
        super.onDestroy()

        // The checks skip a subscription that is null or already finished.
        if (sendAdReportsSubscription != null && !sendAdReportsSubscription!!.isDisposed) sendAdReportsSubscription!!.dispose()
    }

    override fun onBind(intent: Intent?): IBinder = TODO("not implemented")
}
