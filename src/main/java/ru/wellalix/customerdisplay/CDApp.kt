package ru.wellalix.customerdisplay

import android.app.Application
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.PushTokenRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository

/**
 * Класс приложения
 * @property customerDisplayApp единственный инстенс приложения
 * @property debugMode флаг режима работы приложения
 */
class CDApp : Application() {

    var debugMode: Boolean = false

    companion object {
        lateinit var customerDisplayApp: CDApp
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before runRefresh because customerDisplayApp is lateinit. Reading it earlier
        // throws UninitializedPropertyAccessException.
        customerDisplayApp = this

        runRefresh()
    }

    /**
     * Запустить получение актуальных данных с сервера
     */
    private fun runRefresh(){
        // Four independent refreshes, started on every process start.
        PushTokenRepository.updatePushToken(true)

        AdRepository.refreshAdData()

        SettingsRepository.refreshSettings()

        EventsRepository.refreshEvents()

    }
}
