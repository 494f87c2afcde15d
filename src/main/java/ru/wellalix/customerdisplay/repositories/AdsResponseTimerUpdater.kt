/*
 * A side-effect consumer that calls SendDeviceStatusReportInteractor.updateTimer() for every
 * response it receives and ignores the response content.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.model.pojo.AdsRequest

@SuppressLint("CheckResult")
internal object AdsResponseTimerUpdater: Consumer<AdsRequest.Response> {
    override fun accept(response: AdsRequest.Response) {
        SendDeviceStatusReportInteractor.updateTimer()
    }

}
