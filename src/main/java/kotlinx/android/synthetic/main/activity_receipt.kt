/*
 * Gives an AppCompatActivity typed properties for the receipt screen's views: the receipt text
 * blocks and list, the advert and questionnaire areas, the QR code frame, a progress bar and a set
 * of debug views. Each read performs a fresh findViewById lookup by R.id and asserts the result
 * with !!. A property read before setContentView, or while another layout is shown, therefore
 * throws a NullPointerException rather than returning null.
 */
package kotlinx.android.synthetic.main.activity_receipt

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ru.wellalix.customerdisplay.R

val AppCompatActivity.backgroundImage: ImageView get() = findViewById(R.id.backgroundImage)!!
val AppCompatActivity.receiptTextMainContainer: LinearLayout get() = findViewById(R.id.receiptTextMainContainer)!!
val AppCompatActivity.headerText: TextView get() = findViewById(R.id.headerText)!!
/**
 * receiptTextMain and answersList are RecyclerViews, and each read returns the same instance while
 * the layout stays installed, so adapters and layout managers attached through one read remain in
 * place for later reads.
 */
val AppCompatActivity.receiptTextMain: RecyclerView get() = findViewById(R.id.receiptTextMain)!!
val AppCompatActivity.fogCareView: View get() = findViewById(R.id.fogCareView)!!
val AppCompatActivity.footerText: TextView get() = findViewById(R.id.footerText)!!
val AppCompatActivity.subFooterText: TextView get() = findViewById(R.id.subFooterText)!!
val AppCompatActivity.fadeBorderCheck: View get() = findViewById(R.id.fadeBorderCheck)!!
val AppCompatActivity.flAdvert: FrameLayout get() = findViewById(R.id.flAdvert)!!
val AppCompatActivity.receiptTextAbove: TextView get() = findViewById(R.id.receiptTextAbove)!!
val AppCompatActivity.receiptTextAbove2: TextView get() = findViewById(R.id.receiptTextAbove2)!!
/**
 * wvAdvert and wvQuestionnaire return the WebView instances held in the layout, so settings or
 * content applied through one read persist for later reads.
 */
val AppCompatActivity.wvAdvert: WebView get() = findViewById(R.id.wvAdvert)!!
val AppCompatActivity.receiptTextTop: TextView get() = findViewById(R.id.receiptTextTop)!!
val AppCompatActivity.receiptTextBottom: TextView get() = findViewById(R.id.receiptTextBottom)!!
val AppCompatActivity.receiptTextUnder: TextView get() = findViewById(R.id.receiptTextUnder)!!
val AppCompatActivity.questionnaireContainer: LinearLayout get() = findViewById(R.id.questionnaireContainer)!!
val AppCompatActivity.addedItem: LinearLayout get() = findViewById(R.id.addedItem)!!
val AppCompatActivity.itemName: TextView get() = findViewById(R.id.itemName)!!
val AppCompatActivity.itemPrice: TextView get() = findViewById(R.id.itemPrice)!!
val AppCompatActivity.questionnaireDivider: View get() = findViewById(R.id.questionnaireDivider)!!
val AppCompatActivity.questionnaireWithoutTemplate: LinearLayout get() = findViewById(R.id.questionnaireWithoutTemplate)!!
val AppCompatActivity.questionTitleText: TextView get() = findViewById(R.id.questionTitleText)!!
val AppCompatActivity.questionnaireAmount: TextView get() = findViewById(R.id.questionnaireAmount)!!
val AppCompatActivity.answersList: RecyclerView get() = findViewById(R.id.answersList)!!
val AppCompatActivity.wvQuestionnaire: WebView get() = findViewById(R.id.wvQuestionnaire)!!
val AppCompatActivity.qrCodeFrame: FrameLayout get() = findViewById(R.id.qrCodeFrame)!!
val AppCompatActivity.qrHeader: TextView get() = findViewById(R.id.qrHeader)!!
/**
 * qrCode reuses the id and property name of the menu file's qrCode, which is declared on Activity;
 * the import a caller uses decides which extension applies.
 */
val AppCompatActivity.qrCode: ImageView get() = findViewById(R.id.qrCode)!!
val AppCompatActivity.loadProgressBar: ProgressBar get() = findViewById(R.id.loadProgressBar)!!
/**
 * The debug views are looked up like all the others, and these getters never change visibility, so
 * showing or hiding them is up to the caller.
 */
val AppCompatActivity.debugToolsLayout: LinearLayout get() = findViewById(R.id.debugToolsLayout)!!
val AppCompatActivity.nextAdButton: Button get() = findViewById(R.id.nextAdButton)!!
val AppCompatActivity.reloadFileButton: Button get() = findViewById(R.id.reloadFileButton)!!
val AppCompatActivity.usageMemoryTextView: TextView get() = findViewById(R.id.usageMemoryTextView)!!
val AppCompatActivity.availableMemoryTextView: TextView get() = findViewById(R.id.availableMemoryTextView)!!
val AppCompatActivity.filesDescriptionsTextView: TextView get() = findViewById(R.id.filesDescriptionsTextView)!!
