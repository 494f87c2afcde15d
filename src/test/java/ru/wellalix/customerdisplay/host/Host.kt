package ru.wellalix.customerdisplay.host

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

/**
 * The host's part of running the app under Robolectric: what Android's activity manager and
 * looper do on a device. It starts the components the app asks for, as the system would.
 */
class Host {

    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableListOf<Service>()

    init {
        // A device always has an ANDROID_ID; Robolectric's settings provider starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    /** Creates and resumes the activity that [intent] names. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        activities.add(controller)
        return controller.get()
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
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(service.component!!.className) as Class<Service>
                val controller = Robolectric.buildService(cls, service).create().startCommand(0, services.size + 1)
                services.add(controller.get())
                continue
            }
            val next = activities.map { shadowOf(it.get()).nextStartedActivity }.firstOrNull { it != null }
                ?: app.nextStartedActivity ?: break
            if (next.component == null) break
            start(next)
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
    fun resumed(): Activity? = activities.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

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
