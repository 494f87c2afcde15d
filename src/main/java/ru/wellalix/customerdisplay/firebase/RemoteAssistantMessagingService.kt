/*
 * Handles incoming push messages and token refreshes for the display. onMessageReceived first
 * checks the "action" data key and hands each known value to a repository or interactor. Only when
 * that key is absent does it check the "command" key, which can ask for a device status report.
 * Each branch yields a short description that is logged in debug mode, and afterwards the full
 * data map is logged with the shop key masked. onNewToken passes each new token to
 * PushTokenRepository.
 */
package ru.wellalix.customerdisplay.firebase

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.schedulers.Schedulers

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.interactors.SignInInteractor
import ru.wellalix.customerdisplay.interactors.SignOutInteractor
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.PushTokenRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository

class RemoteAssistantMessagingService : FirebaseMessagingService() {

    private val TAG = "MessagingService"

    companion object {
        private const val MESSAGE_TYPE_KEY = "action"

        private const val MESSAGE_TYPE_AD_UPDATED = "new_ads_available"
        private const val MESSAGE_TYPE_EVENTS_UPDATED = "change_events"
        private const val MESSAGE_TYPE_SETTINGS_UPDATED = "change_settings"
        private const val MESSAGE_TYPE_SIGN_OUT = "remove_api_key"
        private const val MESSAGE_TYPE_SHOP_CHANGED = "device_activation"

        private const val COMMAND_KEY = "command"

        private const val COMMAND_GET_DEVICE_STATUS = "device_status"

        private const val MESSAGE_TURN_OFF = "turn_off"
        private const val MESSAGE_TURN_ON = "turn_on"

        private const val SHOP_ACTIVATED_KEY = "api_key"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        super.onMessageReceived(remoteMessage)

        val message: String
        val payload = remoteMessage.data

        // The action key takes precedence: a message carrying both action and command runs only
        // the action branch, so its command is ignored.
        if (payload.containsKey(MESSAGE_TYPE_KEY)) {
            // An action value that matches no case falls to else and only produces an empty
            // message, so the message is just logged.
            message = when (payload[MESSAGE_TYPE_KEY]) {

                MESSAGE_TYPE_AD_UPDATED -> {
                    refreshAd()
                    "Обновить список рекламы"
                }

                MESSAGE_TYPE_EVENTS_UPDATED -> {
                    refreshEvents()
                    "Обновить события"
                }

                MESSAGE_TYPE_SETTINGS_UPDATED -> {
                    refreshSettings()
                    "Обновить настройки"
                }

                MESSAGE_TYPE_SIGN_OUT -> {
                    signOut()
                    "Выход из системы"
                }

                MESSAGE_TYPE_SHOP_CHANGED -> {
                    // The payload may lack api_key, so a null is passed and shopChanged then does
                    // nothing.
                    shopChanged(payload[SHOP_ACTIVATED_KEY])
                    "Изменить магазин"
                }

                MESSAGE_TURN_ON -> {
                    // The value returned by enableDevice is reported as the device status without
                    // further checks.
                    SendDeviceStatusReportInteractor.sendDeviceStatusReport(
                            SettingsRepository.enableDevice()
                    )
                    ""
                }

                MESSAGE_TURN_OFF -> {
                    // The device is disabled before the report is sent, and false is reported
                    // whatever disableDevice did.
                    SettingsRepository.disableDevice()
                    SendDeviceStatusReportInteractor.sendDeviceStatusReport(false)
                    ""
                }

                else -> {
                    ""
                }
            }
        } else {
            // This is read before the containsKey check, so it is null when the key is missing,
            // but it is only used inside the guarded branch.
            val command = payload[COMMAND_KEY]
            if (payload.containsKey(COMMAND_KEY)) {
                message = when (command) {
                    COMMAND_GET_DEVICE_STATUS -> {
                        // The reported status is the inverse of the lock flag, so an unlocked
                        // device reports true.
                        SendDeviceStatusReportInteractor.sendDeviceStatusReport(
                                !SettingsRepository.getIsLocked()
                        )
                        "Обновить статус устройства"
                    }

                    else -> {
                        ""
                    }
                }
            } else {
                message = ""
            }
        }

        // An empty message is still logged here when debug mode is on.
        if (CDApp.customerDisplayApp.debugMode) {
            Log.d(TAG, message)
        }

        val result = StringBuilder()
        // Example: data {action=device_activation, api_key=K} logs "key: action; value:
        // device_activation;" and then "key: api_key; value: ***;", each on its own line.
        for ((key, value) in remoteMessage.data) {
            // the shop API key must not end up in the log
            val shownValue = if (key == SHOP_ACTIVATED_KEY) "***" else value
            result.append("key: $key; value: $shownValue; \n")
        }

        // An empty data map leaves the builder empty, so a placeholder is logged instead.
        if (result.isEmpty()) {
            result.append("receive empty message")
        }

        Log.i(TAG, "remoteMessage data: $result")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenRepository.sendPushToken(token)
    }

    private fun refreshSettings() {
        SettingsRepository.refreshSettings()
    }

    private fun refreshAd() {
        AdRepository.refreshAdData()
    }

    private fun refreshEvents() {
        EventsRepository.refreshEvents()
    }

    private fun shopChanged(shopKey: String?) {
        // A missing key makes this return early, and nothing is logged for it.
        shopKey ?: return

        // Sign-in runs on the io scheduler; on success the key is saved as the sign-in screen saves
        // it, and errors are only logged.
        SignInInteractor().signIn(shopKey, SignInInteractor.KEY_INPUT_METHOD_TYPE_SERVER_SIDE)
                .subscribeOn(Schedulers.io())
                .subscribe({ if (it.operation.isSuccessful) SettingsRepository.saveShopKey(shopKey) }, { logException(this, it) })
    }

    private fun signOut() {
        SignOutInteractor().makeShopOfflineIfExists()
    }
}
