/*
 * Receives device admin status broadcasts: enabling, disabling, a disable request, and password
 * change, failure and success. Five of the six callbacks only write a debug log line.
 * onDisableRequested returns the warning text shown to the user before the admin right is removed.
 * The companion gives access to a private SharedPreferences file and holds three preference key
 * names, for password quality, password length and the maximum number of failed attempts.
 */
package ru.wellalix.customerdisplay

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

/**
 * Класс, содержащий методы, запускаемые при изменении статуса администратора устройства
 */
class MyAdmin: DeviceAdminReceiver() {

    companion object {
        /**
         * Preferences file is named after the DeviceAdminReceiver class.
         */
        internal fun getSamplePreferences(context: Context): SharedPreferences {
            // The file name comes from the DeviceAdminReceiver base class, not from MyAdmin. Any
            // code that calls this therefore reads and writes one shared file.
            return context.getSharedPreferences(
                    DeviceAdminReceiver::class.java.getName(), Context.MODE_PRIVATE)
        }

        internal var PREF_PASSWORD_QUALITY = "password_quality"
        internal var PREF_PASSWORD_LENGTH = "password_length"
        internal var PREF_MAX_FAILED_PW = "max_failed_pw"
    }

    override fun onEnabled(context: Context, intent: Intent) {
        Log.d("DeviceAdminReceiver", "Sample Device Admin: enabled");

    }

    /**
     * The user sees this text when asking to turn off the admin right. It warns that the screen
     * can no longer be locked automatically after the working day.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return "Отключение данного разрашения не позволит автоматически блокировать экран после окончания рабочего дня"
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.d("DeviceAdminReceiver", "Sample Device Admin: disabled");

    }

    override fun onPasswordChanged(context: Context, intent: Intent) {
        Log.d("DeviceAdminReceiver", "Sample Device Admin: pw changed");

    }

    override fun onPasswordFailed(context: Context, intent: Intent) {
        Log.d("DeviceAdminReceiver", "Sample Device Admin: pw failed");

    }

    override fun onPasswordSucceeded(context: Context, intent: Intent) {
        Log.d("DeviceAdminReceiver", "Sample Device Admin: pw succeeded");

    }
}
