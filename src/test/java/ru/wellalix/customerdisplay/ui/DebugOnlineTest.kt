/*
 * Drives the app from sign-in through the menu to its debug screen under Robolectric, against a
 * stub server on a free port, and checks what each debug button does. The package manager is
 * seeded with a home app before any screen starts. host.follow() is called after each step that
 * starts a screen, so that resumed() returns that screen. The server's request log and pushTokens
 * map show what the app sent.
 */
package ru.wellalix.customerdisplay.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.reportsendservice.signIn
import ru.wellalix.customerdisplay.repositories.PushTokenRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.debug.DebugActivity
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import java.io.File

/** The online menu's debug screen toggles work mode, resends the push token and lists home launchers. */
@RunWith(RobolectricTestRunner::class)
class DebugOnlineTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun workModePushTokenResetAndLauncherList() {
        // The device has a home screen app.
        val home = ResolveInfo().apply {
            // The home activity needs its own ApplicationInfo, whose label is the text the
            // launcher list shows.
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.home"
                name = "org.example.home.Home"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.home"; nonLocalizedLabel = "Home screen" }
            }
        }
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        // Its package also has a settings screen; both take default intents.
        val settings = ActivityInfo(home.activityInfo).apply { name = "org.example.home.Settings"; flags = 0x20 }
        // Both take MAIN with DEFAULT, yet the list below holds only the activity that resolves
        // the home intent.
        listOf(home.activityInfo, settings).forEach {
            shadowOf(pm).addOrUpdateActivity(it)
            shadowOf(pm).addIntentFilterForActivity(ComponentName(it.packageName, it.name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        host.signIn()
        // Back from the receipt screen leads to the menu.
        host.resumed()!!.onBackPressed()
        host.follow()
        // Five taps on the logo open the debug screen.
        repeat(5) { (host.resumed() as MenuActivity).findViewById<View>(R.id.imageLogo).performClick() }
        host.follow()
        val debug = host.resumed() as DebugActivity

        val workMode = debug.findViewById<Button>(R.id.workModeButton)
        assertEquals(debug.getString(R.string.work_mode_on), workMode.text.toString())
        workMode.performClick()
        assertEquals(debug.getString(R.string.work_mode_off), workMode.text.toString())

        // Counted first, since the app start may already have posted the token. The button must
        // add exactly one more accepted post.
        val sent = server.requests.count { it == "POST device/push_token 200" }
        debug.findViewById<Button>(R.id.pushTokenResetButton).performClick()
        assertTrue(host.waitFor { server.requests.count { it == "POST device/push_token 200" } == sent + 1 })
        assertEquals(PushTokenRepository.getPushToken(), server.pushTokens[DEVICE_ID])

        debug.findViewById<Button>(R.id.runHome).performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        assertEquals(listOf("Home screen"), (0 until list.count).map { list.getItem(it).toString() })
        // Picking it starts its home activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The pick is checked both as a start for result and as a plain start, and each must name
        // the home activity.
        assertEquals("org.example.home.Home", shadowOf(debug).nextStartedActivityForResult.intent.component!!.className)
        assertEquals("org.example.home.Home", shadowOf(debug).nextStartedActivity.component!!.className)

        // Back on the menu, start work: the receipt screen shows its debug tools.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Back returns to the menu that opened the debug screen.
        debug.onBackPressed()
        host.follow()
        (host.resumed() as MenuActivity).findViewById<View>(R.id.btnStartWork).performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        assertEquals(View.VISIBLE, host.resumed()!!.findViewById<View>(R.id.debugToolsLayout)!!.visibility)
    }
}
