/*
 * Holds an optional QR bitmap together with qr_data, a header and a duration.
 */
package ru.wellalix.customerdisplay.model.pojo

import android.graphics.Bitmap

class ReceiptQR {

    var duration: Long = 0
    var qrBitmap: Bitmap? = null
    var header: String = ""
    var qr_data: String = ""
}
