package ru.wellalix.customerdisplay.repositories

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.MyAdmin
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** Ads play inside the shop's hours; past its closing time they stop and the screen is locked. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    private val data = stubData()
    private val server = StubServer(data).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
    }

    @Test
    fun adsStopAndTheScreenLocksAfterClosingTime() {
        beforeClosing()
        val app = RuntimeEnvironment.getApplication()
        // The user has let the app be a device admin.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, MyAdmin::class.java))
        val keyguard = app.getSystemService(KeyguardManager::class.java)!!
        val web = host.signIn("A1B2C3D4E5F6").findViewById<WebView>(R.id.wvAdvert)
        assertTrue(host.waitLong { web.lastUrl()?.endsWith("101_1700000000000/index.html") == true })
        assertFalse(keyguard.isKeyguardLocked)

        // The shop's settings now close it at 00:00, so its day is over.
        File(data, "schedule.json").run { writeText(readText().replace("946771140000", "946684800000")) }
        SettingsRepository.refreshSettings()
        assertTrue(host.waitLong { keyguard.isKeyguardLocked })
        assertTrue(host.waitLong { AdRepository.adsFiles.value!!.isEmpty() })
    }
}
