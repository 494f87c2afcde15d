/*
 * Drives one signed-in session through the menu. It checks the shop name, key and DEVICE_ID, the
 * full-screen receipt switch, and moving the downloaded ad to another storage place. It then uses
 * the QR, change-store and start-work buttons, and finally resets. Each step taps a view, then
 * calls host.follow or polls with host.waitFor until the expected activity is resumed; back()
 * returns to the menu between steps. Room reads go through io, and the reset checks combine
 * database state, SettingsRepository values and what the stub server recorded.
 */
package ru.wellalix.customerdisplay.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.entities.AdReport
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.qr.GenerateQRCodeActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.shops.ShopsListActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File

/** The menu's actions, on a shop signed in online; reset keeps only key, address and serial. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    /**
     * Wraps read in a Single, runs it on the io scheduler and blocks the caller until the value
     * arrives, so the result is still returned synchronously; an error from read is rethrown by
     * blockingGet.
     */
    private fun <T> io(read: () -> T): T = Single.fromCallable(read).subscribeOn(Schedulers.io()).blockingGet()

    /** Closes the screen in front with Back, as a user does, and returns the menu. */
    private fun back(): MenuActivity {
        host.resumed()!!.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })
        return host.resumed() as MenuActivity
    }

    @Test
    fun menuActionsWork() {
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        signIn.findViewById<EditText>(R.id.urlRequestEditText).setText("A1B2C3D4E5F6")
        signIn.findViewById<View>(R.id.signInButton).performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        val menu = back()
        // store_name is a format string filled with the shop name, so the expected text is built
        // the same way instead of being hard-coded.
        assertTrue(host.texts(menu).containsAll(listOf(
            menu.getString(R.string.store_name, "Магазин на Ленина"), "A1B2C3D4E5F6", DEVICE_ID)))

        menu.findViewById<Switch>(R.id.swReceiptFullScreen).performClick()
        // The switch's state is stored after the click returns, so the repository is polled rather
        // than read once.
        assertTrue(host.waitFor { SettingsRepository.getReceiptFullScreen() })

        // The storage place spinner moves the downloaded ad (id_timestamp of stubs/server/data/ads.json)
        // to the chosen place, once its download has ended.
        val spinner = menu.findViewById<Spinner>(R.id.spinner_storage)
        val oldPlace = SettingsRepository.getStoragePlace()
        // The adapter item's text is the place's path; it is used below as the parent directory of
        // the ad file.
        val newPlace = spinner.adapter.getItem(1).toString()
        val ad = "adFolder/101_1700000000000/index.html"
        val served = File("stubs/server/data/ads/101/index.html").readText()
        // Waits for the whole download: the file must exist and its content must equal the served
        // page before the place is changed.
        assertTrue(host.waitFor { File(oldPlace, ad).let { it.isFile && it.readText() == served } })
        spinner.setSelection(1)
        assertTrue(host.waitFor { File(newPlace, ad).isFile })
        // The old copy must be gone, which shows the ad was moved and not copied.
        assertFalse(File(oldPlace, ad).exists())
        assertEquals(newPlace, SettingsRepository.getStoragePlace())

        menu.findViewById<View>(R.id.qrCode).performClick()
        host.follow()
        val qr = host.resumed() as GenerateQRCodeActivity
        // The menu hands its key to the QR screen in the STORE_KEY extra, in undashed form.
        assertEquals("A1B2C3D4E5F6", qr.intent.getStringExtra(GenerateQRCodeActivity.STORE_KEY))
        back().findViewById<View>(R.id.btnChangeStore).performClick()
        host.follow()
        assertTrue(host.resumed() is ShopsListActivity)
        // A user taps after the resumed menu has shown its state.
        back()
        host.run(1000)
        menu.findViewById<View>(R.id.btnStartWork).performClick()
        host.follow()
        assertTrue(host.resumed() is ReceiptActivity)

        // Reset: reports flushed, shop and settings cleared but for key, address and serial. The
        // hourly send has just run, so the reset itself sends the stored report.
        AdReportRepository.adReportLastSentTime.accept(getUtcTimeInMillis())
        // fileId 9101 tags this report so it can be found among the reports the server received.
        io { Database.roomDatabase.adReportDAO.insert(AdReport().apply { fileId = 9101 }) }
        // Read before the reset to show the serial survives it.
        val serial = SettingsRepository.getSerial()
        back().findViewById<View>(R.id.resetSettings).performClick()
        assertTrue(host.waitFor { host.resumed() is SignInActivity })
        // Polled because the reset finishes after the sign-in screen appears; the shop state and
        // report list are read through io, while the settings are read directly.
        assertTrue(host.waitFor {
            io { ShopRepository.isOffline().blockingGet() && Database.roomDatabase.adReportDAO.adReportList.blockingFirst().isEmpty() } &&
                !SettingsRepository.getReceiptFullScreen() && SettingsRepository.getStoragePlace().isEmpty()
        })
        // The server keeps each received report as a parsed object; the one carrying file_id 9101
        // proves the stored report was sent.
        assertTrue(server.adReports.any { it["file_id"].asLong() == 9101L })
        // The kept key is in its dashed display form.
        assertEquals("A1B2-C3D4-E5F6", SettingsRepository.getLastSavedKey())
        // The server address set through useServer survives the reset in the settings table.
        assertEquals(server.address, io { Database.roomDatabase.settingsDao.getAddressServer() })
        assertEquals(serial, SettingsRepository.getSerial())
    }
}
