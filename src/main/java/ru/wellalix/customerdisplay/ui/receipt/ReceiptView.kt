/*
 * Commands the receipt screen's presenter sends to its view: redraw or clear the receipt lines
 * with their header and footer texts, change the background, ad file and template, switch receipt
 * mode, show or hide the ad, questionnaire and QR code, and report load progress, file info and
 * memory figures. Values arrive ready to show as strings, bitmaps, files and flags.
 */
package ru.wellalix.customerdisplay.ui.receipt

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import java.io.File

import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.ui.IView

interface ReceiptView : IView {
    fun updateReceipt(lines: List<CheckLine>, header: String, subHeader: String, footer: String, subFooter: String)
    fun clearReceipt()
    fun updateBackgroundImage(drawable: Drawable)
    fun updateReceiptText(receipt: String)
    fun updateReceiptMode(receiptMode: Int, show: Boolean)
    fun eventSubjectBlockChange(receiptMode: Int, show: Boolean, isEventStart: Boolean)
    fun updateAdVisibility(isVisible: Boolean)
    fun updateQuestionnaire(question: Question, sizeQuestionnaire: Int, index: Int)
    fun updateQuestionnaireVisibility(isVisible: Boolean)
    fun clearQuestionnaire()
    fun updateFilesInfo(info: String)
    fun showQRCode(header: String, qrBitmap: Bitmap)
    fun setIsQRCodeVisible(isVisible: Boolean)
    fun setProgressLoad(isLoad: Boolean)
    fun updateAdFile(adFileToShow: File)
    fun updateTemplateFile(templateFile: File)
    fun beforeEndOfAdFile()
    fun hideSystemBars()
    fun showDebugTools(isShow: Boolean)
    fun updateMemoryIndicators(usage: Long, available: Long)
}
