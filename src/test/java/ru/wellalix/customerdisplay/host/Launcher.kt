package ru.wellalix.customerdisplay.host

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program under Robolectric (README: "Start"): the app is created from the manifest,
 * the launcher activity started, the services that boot starts started, the looper kept running
 * for -Dlaunch.seconds (default 20) so the driver ports can be used, then the screen in front and
 * its texts printed. Not a test: run with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val host = Host()
        host.launch()
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        host.run(System.getProperty("launch.seconds", "20").toLong() * 1000)
        val activity = host.resumed()
        println("Resumed activity: ${activity?.javaClass?.name}")
        activity?.let { host.texts(it).forEach { text -> println("  $text") } }
    }
}
