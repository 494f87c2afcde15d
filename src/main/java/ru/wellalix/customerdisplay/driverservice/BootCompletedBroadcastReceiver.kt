package ru.wellalix.customerdisplay.driverservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.wellalix.customerdisplay.reportsendservice.AdReportSendService
import ru.wellalix.customerdisplay.reportsendservice.QuestionnaireReportSendService
import ru.wellalix.customerdisplay.reportsendservice.StatusDeviceReportSendService

/** Запуск сервиса для удаленного подключения драйвера при включении и перезагрузке устройства, а также при необходимости перезапустить сервис драйвера.
 * Если это не перезапуск сервиса драйвера, запускаются также сервисы отправки отчётов.
 */
class BootCompletedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.startService(Intent(context, DriverService::class.java))
        if (intent == null || intent.action == null || intent.action != ACTION_RESTART_DRIVER_SERVICE) {
            context?.startService(Intent(context, StatusDeviceReportSendService::class.java))
            context?.startService(Intent(context, AdReportSendService::class.java))
            context?.startService(Intent(context, QuestionnaireReportSendService::class.java))
        }

    }

    companion object {
        const val ACTION_RESTART_DRIVER_SERVICE = "ru.wellalix.customerdisplay.RESTART_DRIVER_SERVICE"
    }
}
