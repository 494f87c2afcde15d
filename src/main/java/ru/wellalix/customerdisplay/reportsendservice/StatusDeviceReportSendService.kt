/*
 * Starts a background send of device status reports in onCreate unless the shop is offline. Errors
 * are logged, and onDestroy cancels the send if it is still running.
 */
package ru.wellalix.customerdisplay.reportsendservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.repositories.ShopRepository

class StatusDeviceReportSendService : Service() {

    private var sendStatusReportsSubscription: Disposable? = null


    override fun onCreate() {
        super.onCreate()

        subscribeSendStatusReports()
    }

    private fun subscribeSendStatusReports() {
        // The offline check is awaited synchronously, so onCreate blocks until ShopRepository
        // answers.
        val isOffline = ShopRepository.isOffline()
                .subscribeOn(Schedulers.io())
                .blockingGet()
        // While offline nothing is sent, and the subscription field stays null.
        if (isOffline) return

        // sendReports is called on SendDeviceStatusReportInteractor itself, so this service keeps
        // no interactor field.
        sendStatusReportsSubscription = SendDeviceStatusReportInteractor.sendReports()
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        {},
                        { logException(this, it) }
                )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only a subscription that exists and is still active is disposed.
        if (sendStatusReportsSubscription != null && !sendStatusReportsSubscription!!.isDisposed) sendStatusReportsSubscription!!.dispose()
    }

    override fun onBind(intent: Intent?): IBinder = TODO("not implemented")
}
