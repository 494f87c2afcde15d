/*
 * Scans QR codes with the device camera and hands the decoded text back to the caller through
 * setResult. The scanner view is set up in onCreate, its camera runs only between onResume and
 * onPause, and the first decoded result finishes the activity. On Android M and later it asks for
 * the camera permission at creation. If the user denies it while a rationale is still allowed, a
 * dialog offers to ask again or to leave.
 */
package ru.wellalix.customerdisplay.ui.qr

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

import ru.wellalix.customerdisplay.R

class ScanQRCodeActivity : Activity() {
    companion object {
        const val SCAN_BARCODE_REQUEST = 1
        /**
         * This is returned as the result code instead of Activity.RESULT_OK, so the caller's
         * onActivityResult has to compare against this value.
         */
        const val SCAN_BARCODE_RESULT_OK = 2
        const val STORE_KEY = "store key"

        private const val REQUEST_CAMERA = 3
    }

    private lateinit var mScannerView: ZXingScannerView
    /**
     * The scanner calls this with a decoded result. After setResult and finish, the caller
     * receives the QR text under STORE_KEY.
     */
    private val mResultHandler = object: ZXingScannerView.ResultHandler {
        override fun handleResult(result: Result) {
            val intent = Intent()
            intent.putExtra(STORE_KEY, result.text)
            setResult(SCAN_BARCODE_RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScannerView = ZXingScannerView(this)
        // Decoding is limited to QR codes, so other barcode formats are never reported.
        mScannerView.setFormats(listOf(BarcodeFormat.QR_CODE))
        mScannerView.setResultHandler(mResultHandler)
        setContentView(mScannerView)
        // Below M the camera permission is granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) requestPermission()
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CAMERA ->
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(applicationContext, getString(R.string.permission_granted), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // This returns false once the user has chosen not to be asked again;
                            // in that case only the toast appears and no dialog follows.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                val toContinue = getString(R.string.to_continue_need_permission_camera)
                                showMessageOKCancel(toContinue, DialogInterface.OnClickListener { _, _ ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The same request code is reused so that the new answer
                                        // comes back into this method.
                                        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                                    }
                                })
                            }
                        }
                    }
                }
        }
    }

    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Хорошо", okListener)
                .setNegativeButton("Отмена", DialogInterface.OnClickListener { _, _ -> onBackPressed() })
                .create()
                .show()
    }

    override fun onResume() {
        super.onResume()
        // The camera is opened each time the activity comes to the foreground and released in
        // onPause, so it is not held while the activity is in the background.
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }
}
