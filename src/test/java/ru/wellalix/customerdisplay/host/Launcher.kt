package ru.wellalix.customerdisplay.host

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/**
 * Starts the program under Robolectric (README: "Start"): the shop's server stand-in on loopback,
 * the app created from the manifest and pointed at that server through its own address setting,
 * the launcher activity started, the services that boot starts started, the looper kept running
 * for -Dlaunch.seconds (default 20) so the driver ports can be used, then the screen in front and
 * its texts printed. Not a test: run with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val server = StubServer(File("stubs/server/data"))
        server.start(System.getProperty("server.port", "0").toInt())
        println("Shop server stand-in: ${server.address}")
        val host = Host()
        host.useServer(server.address)
        host.launch()
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        host.run(System.getProperty("launch.seconds", "20").toLong() * 1000)
        val activity = host.resumed()
        println("Resumed activity: ${activity?.javaClass?.name}")
        activity?.let { host.texts(it).forEach { text -> println("  $text") } }
        server.stop()
    }
}
