/*
 * Signs in online against a StubServer that serves stubs/server/data, goes back from the receipt
 * screen to the menu, and taps the menu's QR image. It then decodes the bitmap on the QR screen
 * with ZXing and checks that the bitmap holds the key shown in the menu. Last, it starts
 * GenerateQRCodeActivity with an intent that has no extras and waits for its error view to become
 * visible. Each test instance starts its own server and stops it afterwards. The Host is pointed
 * at the server's address before any screen is launched.
 */
package ru.wellalix.customerdisplay.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.qr.GenerateQRCodeActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import java.io.File

/** The menu's QR button shows the QR code of the shop key; without a key, the error view. */
@RunWith(RobolectricTestRunner::class)
class GenerateQRCodeTest {

    /**
     * start takes a port (the other tests restart on server.port); 0 asks the system for any free
     * port, so useServer must read server.address only after start.
     */
    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun menuShowsTheQrCodeOfTheShopKey() {
        host.launch()
        host.follow()
        host.resumed()!!.findViewById<EditText>(R.id.urlRequestEditText)!!.setText("A1B2C3D4E5F6")
        host.resumed()!!.findViewById<Button>(R.id.signInButton)!!.performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        host.resumed()!!.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })
        // The key is read from the menu before leaving it; the assertion below shows the menu
        // keeps it without dashes.
        val key = host.resumed()!!.findViewById<EditText>(R.id.etMenuStoreKey)!!.text.toString()
        host.resumed()!!.findViewById<ImageView>(R.id.qrCode)!!.performClick()
        host.follow()

        val qr = (host.resumed() as GenerateQRCodeActivity).findViewById<ImageView>(R.id.qrCode)
        assertTrue(host.waitFor { qr.drawable is BitmapDrawable })
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // getPixels fills this width*height array row by row with a stride equal to the width,
        // which is the ARGB layout RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("A1B2C3D4E5F6", key)
        // HybridBinarizer turns the luminance into black and white; QRCodeReader.decode throws
        // when it finds no code, so a blank or wrong image fails here.
        assertEquals(key, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // No STORE_KEY extra is given, so this screen has no key to encode.
        val noKey = host.start(Intent(RuntimeEnvironment.getApplication(), GenerateQRCodeActivity::class.java))
        assertTrue(host.waitFor { noKey.findViewById<View>(R.id.tvGeneratingError)!!.visibility == View.VISIBLE })
    }
}
