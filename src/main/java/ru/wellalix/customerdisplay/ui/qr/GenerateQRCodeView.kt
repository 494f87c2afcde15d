/*
 * These are the callbacks a presenter uses to show the QR bitmap and to toggle the loading and
 * error indicators.
 */
package ru.wellalix.customerdisplay.ui.qr

import android.graphics.Bitmap

import ru.wellalix.customerdisplay.ui.IView

interface GenerateQRCodeView : IView {
    fun showQRCode(qrBitmap: Bitmap)
    fun showLoading(show: Boolean)
    fun showError(show: Boolean)
}
