/*
 * Opens the sign-up screen from sign-in and checks that the WebView loaded SignUpActivity.URL. It
 * then drives two navigations through the WebView's client, 3 s apart. The screen must close
 * between 5 and 7.5 s after the first navigation, measured by wall clock. That shows the timer
 * starts at the first navigation and is not restarted by the second, which would close it near 8
 * s.
 */
package ru.wellalix.customerdisplay.ui

import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import ru.wellalix.customerdisplay.ui.signin.SignUpActivity

/** The sign-up page opens in a WebView and the screen closes 5 s after its first navigation. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @Test
    fun signUpPageClosesFiveSecondsAfterTheFirstNavigation() {
        val host = Host()
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        signIn.findViewById<Button>(R.id.signUpButton)!!.performClick()
        host.follow()
        val web = (host.resumed() as SignUpActivity).findViewById<WebView>(R.id.webView)
        assertEquals(SignUpActivity.URL, shadowOf(web).lastLoadedUrl)

        // The page moves on (the WebView asks its client first), twice.
        val navigated = System.currentTimeMillis()
        // Calls the client directly, as the WebView does before moving to a new URL.
        web.webViewClient.shouldOverrideUrlLoading(web, SignUpActivity.URL + "/done")
        host.run(3000)
        web.webViewClient.shouldOverrideUrlLoading(web, SignUpActivity.URL + "/done2")
        assertTrue(host.waitFor { host.resumed() === signIn })
        val closedAfter = System.currentTimeMillis() - navigated
        // The upper bound leaves room for the time waitFor spends polling.
        assertTrue("closed after $closedAfter ms", closedAfter in 5000..7500)
    }
}
