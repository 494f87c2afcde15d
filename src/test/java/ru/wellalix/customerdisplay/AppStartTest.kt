/*
 * Checks under Robolectric that launching the app with no shop stored lands on SignInActivity and
 * that the screen shows DEVICE_ID.
 */
package ru.wellalix.customerdisplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.ui.signin.SignInActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun withNoShopStoredTheLauncherOpensSignIn() {
        val host = Host()
        host.launch()
        // Lets the launch's pending work run before the resumed screen is read.
        host.run(2000)

        val activity = host.resumed()!!
        assertEquals(SignInActivity::class.java, activity.javaClass)
        assertTrue(host.texts(activity).contains(DEVICE_ID))
    }
}
