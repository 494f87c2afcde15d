package ru.wellalix.customerdisplay.ui

import android.Manifest
import android.hardware.Camera
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.ui.qr.ScanQRCodeActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity

/** A shop key scanned from a QR code lands in the sign-in key field. */
@RunWith(RobolectricTestRunner::class)
class ScanQRCodeTest {

    @Test
    fun scannedKeyFillsTheKeyField() {
        val host = Host()
        // The device: one back camera, and the user lets the app use it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        signIn.findViewById<ImageView>(R.id.qrCode)!!.performClick()
        host.follow()
        val scan = host.resumed() as ScanQRCodeActivity
        val scanner = scan.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ZXingScannerView

        // The camera's preview frame (NV21: luminance, then chroma) shows the QR code of a key
        // inside the scanner's viewfinder, once the camera is open and the viewfinder laid out.
        val camera = Camera.open(0)
        val size = camera.parameters.previewSize
        assertTrue(host.waitFor { scanner.getFramingRectInPreview(size.width, size.height) != null })
        val finder = scanner.getFramingRectInPreview(size.width, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 0xFF.toByte() }
        val code = QRCodeWriter().encode("A1B2C3D4E5F6", BarcodeFormat.QR_CODE, finder.width(), finder.height())
        for (y in 0 until code.height) for (x in 0 until code.width)
            if (code[x, y]) frame[(finder.top + y) * size.width + finder.left + x] = 0
        scanner.onPreviewFrame(frame, camera)

        val key = signIn.findViewById<EditText>(R.id.urlRequestEditText)!!
        assertTrue(host.waitFor { host.resumed() === signIn && key.text.toString() == "A1B2-C3D4-E5F6" })
    }
}
