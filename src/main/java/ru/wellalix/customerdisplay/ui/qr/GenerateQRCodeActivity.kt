/*
 * Shows a QR code built by GenerateQRCodePresenter, along with a loading indicator and an error
 * label driven by the presenter's state. The presenter is bound in onResume and unbound in
 * onPause, so its callbacks reach this activity only while it is in the foreground.
 * attachPresenter either reuses a stored presenter or builds a new one from the store key extra.
 */
package ru.wellalix.customerdisplay.ui.qr

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.wang.avi.AVLoadingIndicatorView

import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage

class GenerateQRCodeActivity : BaseActivity(), GenerateQRCodeView {
    /**
     * This is assigned only in attachPresenter, which must run before onResume; otherwise the bind
     * call reads an uninitialised lateinit property and throws.
     */
    private lateinit var generateQrCodePresenter: GenerateQRCodePresenter

    companion object {
        const val STORE_KEY = "store_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_qr_code)
    }

    override fun onResume() {
        super.onResume()
        generateQrCodePresenter.bind(this)
    }

    override fun onPause() {
        super.onPause()
        generateQrCodePresenter.unbind()
    }

    override fun showQRCode(qrBitmap: Bitmap) {
        findViewById<ImageView>(R.id.qrCode).setImageBitmap(qrBitmap)
    }

    override fun showLoading(show: Boolean) {
        findViewById<AVLoadingIndicatorView>(R.id.pbGenerating).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(show: Boolean) {
        findViewById<TextView>(R.id.tvGeneratingError).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun attachPresenter() {
        // A presenter already stored under viewId is reused, keeping its generated bitmap and
        // state. Only when none is found is a new one created, and that starts generation at once.
        val presenter = PresentersStorage.getPresenter(viewId!!)
        presenter?.let {
            generateQrCodePresenter = it as GenerateQRCodePresenter
            return
        }
        // If the extra is missing, null is passed on to GenerateQRInteractor.
        generateQrCodePresenter = GenerateQRCodePresenter(intent?.getStringExtra(STORE_KEY))
    }

    override fun getPresenter(): IPresenter<out IView> {
        return generateQrCodePresenter
    }

}
