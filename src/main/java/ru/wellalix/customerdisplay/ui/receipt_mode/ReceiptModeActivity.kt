/*
 * Screen where the user picks one of five receipt mode images and saves it. Taps go to
 * ReceiptModePresenter, which holds the chosen mode and calls back selectReceiptMode to move the
 * orange border, then close once the mode is saved. The presenter is bound in onResume and unbound
 * in onPause, so callbacks reach the view only while it is in the foreground.
 */
package ru.wellalix.customerdisplay.ui.receipt_mode

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage

class ReceiptModeActivity : BaseActivity(), ReceiptModeView {

    private lateinit var receiptModePresenter: ReceiptModePresenter
    private lateinit var imagesList: List<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_mode)
        // The order of this list sets the mode numbers: the first image is mode 0 and the fifth is
        // mode 4.
        imagesList = listOf(
            findViewById(R.id.receiptModeImg1),
            findViewById(R.id.receiptModeImg2),
            findViewById(R.id.receiptModeImg3),
            findViewById(R.id.receiptModeImg4),
            findViewById<ImageView>(R.id.receiptModeImg5)
        )
        for (img in imagesList) {
            img.setOnClickListener {
                // The presenter is read at click time, so it only needs to be assigned by
                // attachPresenter before the first tap.
                receiptModePresenter.receiptModeClicked(imagesList.indexOf(img))
            }
        }
        findViewById<Button>(R.id.btnSelectMode).setOnClickListener {
            receiptModePresenter.saveReceiptModeClicked()
        }
    }

    override fun selectReceiptMode(receiptMode: Int) {
        // Exactly one image gets the orange border; a mode outside 0 to 4 leaves all five with the
        // default border.
        imagesList.indices.forEach {
            imagesList[it].setBackgroundResource(
                if (it == receiptMode) R.drawable.orange_thick_border else R.drawable.default_thick_border
            )
        }
    }

    override fun close() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        receiptModePresenter.bind(this)
    }

    override fun onPause() {
        super.onPause()
        receiptModePresenter.unbind()
    }

    override fun attachPresenter() {
        // A presenter kept in PresentersStorage under this viewId is reused with its current
        // selection; otherwise a new one reads the saved mode from settings.
        val presenter = PresentersStorage.getPresenter(viewId!!)
        if (presenter == null) {
            receiptModePresenter = ReceiptModePresenter()
        } else {
            receiptModePresenter = presenter as ReceiptModePresenter
        }
    }

    override fun getPresenter(): IPresenter<out IView> = receiptModePresenter
}
