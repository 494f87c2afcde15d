/*
 * Tests sign-in from the launcher. The first test walks through the key field's validation: an
 * empty key puts an error on the field, typed keys are shown in dashed groups, and an unknown key
 * shows the server's message and binds nothing. A stopped server shows an error with its address
 * and leaves the button enabled. A valid key then opens the receipt screen and stores the shop and
 * the dashed key, and a second launch goes through the menu to the receipt screen. The second test
 * denies storage permission and checks that a sign-in tap leaves the sign-in screen in front.
 */
package ru.wellalix.customerdisplay.ui

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File

/** Sign in online, and the launcher's route once a shop is stored. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun signsInWithTheShopKeyThenOpensMenuAndReceiptScreen() {
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        val key = signIn.findViewById<EditText>(R.id.urlRequestEditText)
        val button = signIn.findViewById<Button>(R.id.signInButton)

        button.performClick()
        // An empty key sets the EditText's error rather than the message view.
        assertEquals(signIn.getString(R.string.sign_in_key_empty), key.error)

        key.setText("ZZZZ0000ZZZZ")
        // The field shows the key in groups of four; the server's message below shows the undashed
        // key is what gets sent.
        assertEquals("ZZZZ-0000-ZZZZ", key.text.toString())
        button.performClick()
        val message = signIn.findViewById<TextView>(R.id.signInErrorMessage)
        assertTrue(host.waitFor { message.text.isNotEmpty() })
        assertEquals("Shop with key \"ZZZZ0000ZZZZ\" not found", message.text.toString())
        assertTrue(host.resumed() is SignInActivity)
        // An unknown key must not bind the device to any shop.
        assertNull(server.getShopKeyOf(DEVICE_ID))

        key.setText("A1B2C3D4E5F6")
        // With the server down the network error shows, and signing in can be tried again.
        val port = server.port
        server.stop()
        button.performClick()
        // isEnabled shows the button is usable again after the failed request.
        assertTrue(host.waitFor { host.texts(signIn).any { it.contains("127.0.0.1:$port") } && button.isEnabled })
        server.start(port)
        button.performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        assertEquals("A1B2C3D4E5F6", server.getShopKeyOf(DEVICE_ID))
        assertEquals("Магазин на Ленина", ShopRepository.getShop().subscribeOn(Schedulers.io()).blockingGet().name)
        assertEquals("A1B2-C3D4-E5F6", SettingsRepository.getLastSavedKey())
        // The menu lies under the receipt screen, so it is taken from the host's activity list to
        // check the shop name it shows.
        val menu = host.activities.map { it.get() }.filterIsInstance<MenuActivity>().last()
        assertTrue(host.texts(menu).contains(menu.getString(R.string.store_name, "Магазин на Ленина")))

        // The next start goes through the menu straight to the receipt screen.
        host.launch()
        host.follow()
        assertTrue(host.resumed() is ReceiptActivity)
    }

    /** Runs first (JUnit orders by name hash): the app keeps its database within the class. */
    @Test
    fun storageDeniedThenSignInTappedKeepsTheScreen() {
        // Denied before launch, so the sign-in screen starts without storage access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        signIn.findViewById<EditText>(R.id.urlRequestEditText).setText("A1B2C3D4E5F6")
        signIn.findViewById<Button>(R.id.signInButton).performClick()
        // Lets 200 ms pass on the host, then expects that no other screen has come to the front.
        host.run(200)
        assertTrue(host.resumed() is SignInActivity)
    }
}
