/*
 * Enters offline mode, goes back to the menu and opens the receipt mode screen, where the
 * highlighted image marks the current mode. Picking image 4 and confirming must store that choice:
 * reopening the screen highlights image 4 again, and leaving it with Back keeps the choice. The
 * receipt screen is then started, and a SHOW_TEXT driver command must appear in the top text view
 * while the view above the advert stays hidden. No stub server runs, so only the offline sign-in
 * is used.
 */
package ru.wellalix.customerdisplay.ui

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.interactors.DriverCommandInteractor
import ru.wellalix.customerdisplay.model.entities.Command
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.receipt_mode.ReceiptModeActivity

/** The receipt mode picked on its screen is stored and the receipt screen follows it. */
@RunWith(RobolectricTestRunner::class)
class ReceiptModeTest {

    private val host = Host()
    private val images = listOf(R.id.receiptModeImg1, R.id.receiptModeImg2, R.id.receiptModeImg3, R.id.receiptModeImg4, R.id.receiptModeImg5)

    /**
     * An image counts as highlighted when its background was created from orange_thick_border; ids
     * keep the order of images, so comparing with a one-item list also proves no other image is
     * highlighted.
     */
    private fun highlighted(screen: ReceiptModeActivity) =
        images.filter { shadowOf(screen.findViewById<ImageView>(it)!!.background).createdFromResId == R.drawable.orange_thick_border }

    private fun openModeScreen(): ReceiptModeActivity {
        host.resumed()!!.findViewById<Button>(R.id.btnReceiptSettings)!!.performClick()
        host.follow()
        return host.resumed() as ReceiptModeActivity
    }

    @Test
    fun pickedModeIsStoredAndShownOnTheReceiptScreen() {
        host.launch()
        host.follow()
        host.resumed()!!.findViewById<FrameLayout>(R.id.offlineModeButton)!!.performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        host.resumed()!!.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })

        var screen = openModeScreen()
        // A fresh offline shop starts with image 2 highlighted.
        assertTrue(host.waitFor { highlighted(screen) == listOf(R.id.receiptModeImg2) })
        screen.findViewById<ImageView>(R.id.receiptModeImg4)!!.performClick()
        assertTrue(host.waitFor { highlighted(screen) == listOf(R.id.receiptModeImg4) })
        screen.findViewById<Button>(R.id.btnSelectMode)!!.performClick()
        // Confirming returns to the menu, so the old screen object is finished, and the screen is
        // opened anew below.
        assertTrue(host.waitFor { host.resumed() is MenuActivity })

        screen = openModeScreen()
        // Reopening shows the confirmed choice, which proves it was stored and not only held by
        // the closed screen.
        assertTrue(host.waitFor { highlighted(screen) == listOf(R.id.receiptModeImg4) })
        screen.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })

        // Mode 3: the driver's text shows on the top of the advert.
        host.resumed()!!.findViewById<Button>(R.id.btnStartWork)!!.performClick()
        host.follow()
        val receipt = host.resumed() as ReceiptActivity
        // The text is passed as its UTF-8 bytes, as the driver would send it.
        DriverCommandInteractor().processCommand(Command.SHOW_TEXT, "Добрый день".toByteArray())
        val top = receipt.findViewById<TextView>(R.id.receiptTextTop)
        // Polled because the view may change after processCommand returns.
        assertTrue(host.waitFor { top.visibility == View.VISIBLE && top.text.toString() == "Добрый день" })
        assertEquals(View.GONE, receipt.findViewById<View>(R.id.receiptTextAbove)!!.visibility)
    }
}
