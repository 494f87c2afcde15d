/*
 * Tests push handling against a stub server that each test instance starts on a free port, with a
 * fresh Host pointed at it. The test signs in, delivers messages through push() and reads the
 * effects from the server's records: request lines counted per kind, and the statuses stored for
 * DEVICE_ID in arrival order. Every wait goes through host.waitFor, which runs the looper between
 * checks so that refreshes and status posts started by a message can finish.
 */
package ru.wellalix.customerdisplay.firebase

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.PowerManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.MyAdmin
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.reportsendservice.io
import ru.wellalix.customerdisplay.reportsendservice.signIn
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** Push messages refresh from the server, lock and wake the device and report its status. */
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    /**
     * Port 0 lets the server take any free port; this field must stay above host, whose
     * initializer reads server.address.
     */
    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()

    /**
     * Returns one count per request string, in argument order, so two results can be zipped and
     * compared position by position.
     */
    private fun count(vararg requests: String) = requests.map { r -> server.requests.count { it == r } }
    private fun statuses() = server.getStatuses(DEVICE_ID)

    @Test
    fun messagesRefreshLockWakeAndReportStatus() {
        host.signIn()
        // The user made the app a device admin.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)!!).setActiveAdmin(ComponentName(app, MyAdmin::class.java))
        val refreshes = arrayOf("GET ads 200", "GET events 200", "GET shop_settings 200")
        // Counts taken now, so that only requests made after the pushes count, whatever requests
        // came before.
        val before = count(*refreshes)
        push("action" to "new_ads_available")
        push("action" to "change_events")
        push("action" to "change_settings")
        // Holds only when each of the three counts has grown: for example, before [1,1,1] and now
        // [2,2,1] still fails until the settings request arrives.
        assertTrue(host.waitFor { count(*refreshes).zip(before).all { (now, was) -> now > was } })

        push("action" to "turn_off")
        assertTrue(io { SettingsRepository.getIsLocked() })
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        // The lock reports status 0 once, and device_status then adds the current status again.
        assertTrue(host.waitFor { statuses() == listOf(0) })
        push("command" to "device_status")
        assertTrue(host.waitFor { statuses() == listOf(0, 0) })

        // The lock turned the screen off.
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIsScreenOn(false)
        push("action" to "turn_on")
        assertFalse(io { SettingsRepository.getIsLocked() })
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        // The list only grows: turn_on appends 1 after the two earlier zeros.
        assertTrue(host.waitFor { statuses() == listOf(0, 0, 1) })
        push("command" to "device_status")
        assertTrue(host.waitFor { statuses() == listOf(0, 0, 1, 1) })
    }
}
