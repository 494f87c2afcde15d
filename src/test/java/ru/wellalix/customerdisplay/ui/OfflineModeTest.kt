/*
 * Enters offline mode from the sign-in screen and checks that the stored shop is flagged offline.
 * The menu must show the receipt-settings and background buttons and hide the store name and the
 * store-change button. With no storage place saved, choosing a new place must move an ad folder
 * that the test writes into filesDir. A second launch must pass through the menu straight to the
 * receipt screen, because the offline shop is still stored.
 */
package ru.wellalix.customerdisplay.ui

import android.view.View
import android.widget.Spinner
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File

/** Offline mode; the storage place changed offline; the launcher's route with the offline shop stored. */
@RunWith(RobolectricTestRunner::class)
class OfflineModeTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun offlineModeOpensTheOfflineMenuThenTheReceiptScreen() {
        host.launch()
        host.follow()
        (host.resumed() as SignInActivity).findViewById<View>(R.id.offlineModeButton).performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        // getShop is subscribed on the io scheduler so its blocking read does not run on the test
        // thread.
        assertTrue(ShopRepository.getShop().subscribeOn(Schedulers.io()).blockingGet().offline)
        // The menu lies under the receipt screen, so it is taken from the host's activity list
        // rather than from resumed(); last() picks the newest menu.
        val menu = host.activities.map { it.get() }.filterIsInstance<MenuActivity>().last()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.btnReceiptSettings).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.btnChangeBackground).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.tvStoreName).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.btnChangeStore).visibility)

        // No storage place is saved offline: a new one moves the ad folder from the files dir.
        host.resumed()!!.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })
        val spinner = menu.findViewById<Spinner>(R.id.spinner_storage)
        val newPlace = spinner.adapter.getItem(1).toString()
        // The ad folder is created by hand under filesDir, the source used when no place is saved;
        // its relative path must match the one checked at the new place.
        File(menu.filesDir, "adFolder/101/index.html").apply { parentFile!!.mkdirs(); writeText("ad") }
        spinner.setSelection(1)
        // Only the file's presence at the new place is checked here.
        assertTrue(host.waitFor { File(newPlace, "adFolder/101/index.html").isFile })

        // The next start goes through the offline menu straight to the receipt screen.
        host.launch()
        host.follow()
        assertTrue(host.resumed() is ReceiptActivity)
    }
}
