package ru.wellalix.customerdisplay.host

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ru.wellalix.customerdisplay.repositories.SettingsRepository

/**
 * The host's part of running the app under Robolectric: what Android's activity manager and
 * looper do on a device. It starts the components the app asks for, as the system would.
 */
class Host {

    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    init {
        // A device always has an ANDROID_ID; Robolectric's settings provider starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The user allows storage access when the app asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Points the app at [address] as a user does on the debug screen, after the app's own start
     * has stored its default address (which would otherwise land after this one).
     */
    fun useServer(address: String) {
        waitFor { SettingsRepository.addressServerString.isNotEmpty() }
        SettingsRepository.saveAddressServer(address)
        waitFor { SettingsRepository.addressServerString == address }
    }

    /** Runs the looper until [condition] holds, for 10 s at the most. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            follow()
            Thread.sleep(20)
        }
        return true
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    /** Creates and resumes the activity that [intent] names, in front of the current one. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent, requestCode: Int = -1): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.controller.get().finish() }
            settle()
        }
        val caller = stack.lastOrNull()
        caller?.controller?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        activities.add(controller)
        stack.add(Entry(controller, if (requestCode >= 0) caller?.controller?.get() else null, intent))
        return controller.get()
    }

    private class Entry(val controller: ActivityController<out Activity>, val caller: Activity?, val intent: Intent)

    /** Live activities, the one in front last. */
    private val stack = mutableListOf<Entry>()

    /** Destroys finished activities, hands their results back and resumes the one in front. */
    private fun settle() {
        val finished = stack.filter { it.controller.get().isFinishing }
        if (finished.isEmpty()) return
        val front = stack.last()
        finished.forEach { entry ->
            if (entry === front) entry.controller.pause()
            entry.controller.stop().destroy()
            stack.remove(entry)
            val activity = entry.controller.get()
            entry.caller?.let { shadowOf(it).receiveResult(entry.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
        }
        if (front in finished) stack.lastOrNull()?.controller?.restart()?.resume()
    }

    /** Sends a broadcast to the manifest's receivers, as the system does at boot. */
    fun broadcast(action: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        idle()
    }

    /** Starts what the app asked the system to start: activities and services. */
    fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            idle()
            val service = app.nextStartedService
            if (service != null) {
                // A running service gets the new start command; a new one is created first.
                val controller = services.getOrPut(service.component!!.className) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(service.component!!.className) as Class<Service>, service).create()
                }
                controller.withIntent(service).startCommand(0, ++startId)
                continue
            }
            settle()
            // Robolectric records each start twice: with its request code, and as a plain intent.
            val forResult = stack.lastOrNull()?.let { shadowOf(it.controller.get()).nextStartedActivityForResult }
            val next = app.nextStartedActivity ?: break
            if (next.component == null) continue
            start(next, forResult?.requestCode ?: -1)
        }
    }

    /** Runs the main looper for [millis], letting background work post its results. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            follow()
            Thread.sleep(20)
        }
        follow()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity in front: the last one started that is still resumed. */
    fun resumed(): Activity? = stack.lastOrNull()?.controller?.get()

    /** The texts that show on [activity]'s screen. */
    fun texts(activity: Activity): List<String> {
        val result = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) result.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return result
    }
}
