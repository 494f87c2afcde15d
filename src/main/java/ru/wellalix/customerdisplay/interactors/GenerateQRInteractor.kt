/*
 * Encodes the store key as a QR code and renders it into a Bitmap sized to half the shorter screen
 * side, delivered through an RxJava Single. encode checks the key and turns every failure into an
 * error, while encodeAsBitmap does the ZXing encoding and converts the resulting matrix into black
 * and white pixels taken from the app's colour resources.
 */
package ru.wellalix.customerdisplay.interactors

import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import io.reactivex.Single
import io.reactivex.SingleEmitter
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.getDisplayMetrics

class GenerateQRInteractor(private val storeKey: String?) {


    /**
     * Nothing runs until subscription. A null key and a null bitmap both end in onError with a
     * NullPointerException, and a WriterException thrown while encoding is passed to onError by
     * Single.create.
     */
    fun encode(): Single<Bitmap> =
        Single.create<Bitmap> { subscriber: SingleEmitter<Bitmap> ->
            if (storeKey == null) {
                subscriber.onError(NullPointerException())
                return@create
            }
            val bitmap: Bitmap? = encodeAsBitmap(storeKey)
            // Если не получилось создать битмап, то сделаем сообщение об ошибке
            if (bitmap == null) {
                subscriber.onError(NullPointerException())
                return@create
            }
            subscriber.onSuccess(bitmap)
        }

    @Throws(WriterException::class)
    private fun encodeAsBitmap(str: String): Bitmap? {
        val displayMetrics = getDisplayMetrics()
        // вписываем qr-код по меньшей стороне экрана
        val smallerDimension = if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            displayMetrics.heightPixels
        } else {
            displayMetrics.widthPixels
        }
        // размер штрихкода = 1/2 от меньшей стороны
        val sizeOfQR = smallerDimension / 2
        val result: BitMatrix
        try {
            val hints: MutableMap<EncodeHintType, Any?> = HashMap(2)
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            val writer = MultiFormatWriter()
            result = writer.encode(
                str,
                BarcodeFormat.QR_CODE,
                sizeOfQR,
                sizeOfQR,
                hints
            )
        } catch (iae: IllegalArgumentException) {
            // Пустые входные данные
            return null
        }
        // The pixel buffer is sized from the matrix itself, so it matches whatever dimensions the
        // writer returned.
        val w = result.width
        val h = result.height
        val pixels = IntArray(w * h)
        // закрашиваем цветом если в точке есть данные
        val black = ContextCompat.getColor(
            CDApp.customerDisplayApp.applicationContext,
            R.color.black
        )
        val white = ContextCompat.getColor(
            CDApp.customerDisplayApp.applicationContext,
            R.color.white
        )
        for (y in 0 until h) {
            // Pixels are stored row by row, so point (x, y) lands at index y·w + x, which matches
            // the stride w passed to setPixels.
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (result[x, y]) black else white
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        // возвращаем битмап
        return bitmap
    }
}
