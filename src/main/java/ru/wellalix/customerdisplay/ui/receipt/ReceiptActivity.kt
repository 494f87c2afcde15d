/*
 * Runs the customer-facing display, which shows the receipt list, an advertising WebView, a
 * questionnaire, a QR code and optional debug tools on one screen. The activity is a passive view:
 * ReceiptPresenter, obtained in attachPresenter, is bound in onResume and unbound in onPause, and
 * pushes state in through the ReceiptView overrides. Both WebViews consume key events and cancel
 * every navigation, so a loaded local file cannot leave its page, and each fades in only once its
 * page finishes loading. onCreate picks one of three setups: a debug preview when the intent
 * carries "url", the app-wide debug mode, or a plain display whose ad swallows all touches.
 */
package ru.wellalix.customerdisplay.ui.receipt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.activity_receipt.*

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.driverservice.DriverService
import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.reportsendservice.AdReportSendService
import ru.wellalix.customerdisplay.reportsendservice.QuestionnaireReportSendService
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.interactors.AdProvider
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage

class ReceiptActivity : BaseActivity(), ReceiptView {

    /**
     * Applied by hideSystemBars; the immersive sticky flag makes bars that the user swipes in hide
     * again on their own, and the layout flags keep content from resizing when they appear.
     */
    private val UI_OPTIONS =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    companion object {
        /**
         * Milliseconds for the ad and background fades; the questionnaire fades use a separate 200
         * ms literal.
         */
        const val DURATION_TRANSITION_ANIM = 300L
    }

    private lateinit var receiptAdapter: ReceiptAdapter
    private lateinit var answersAdapter: AnswersAdapter
    private lateinit var receiptPresenter: ReceiptPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)

        // These flags wake the screen and show the activity over the lock screen, so the display
        // appears without anyone unlocking the device.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        initReceiptAdapter()
        initAnswersAdapter()

        // Returning true from shouldOverrideKeyEvent keeps keys away from the page, and returning
        // true from both shouldOverrideUrlLoading overloads cancels any link or redirect. The
        // String overload is the one older API levels call, so both overloads are needed.
        wvAdvert.webViewClient = object : WebViewClient() {
            override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            // Pairs with beforeEndOfAdFile, which fades the ad to 0, so each new file fades back
            // in only after it has rendered.
            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                wvAdvert.animate()
                    .alpha(1f)
                    .setDuration(DURATION_TRANSITION_ANIM)
                    .start()
            }
        }
        wvAdvert.settings.javaScriptEnabled = true
        wvAdvert.settings.mediaPlaybackRequiresUserGesture = false
        wvAdvert.settings.allowContentAccess = true
        wvAdvert.settings.allowFileAccess = true

        wvQuestionnaire.webViewClient = object : WebViewClient() {
            override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                wvQuestionnaire.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
            }
        }
        wvQuestionnaire.settings.javaScriptEnabled = true
        wvQuestionnaire.settings.mediaPlaybackRequiresUserGesture = false
        wvQuestionnaire.settings.allowContentAccess = true
        wvQuestionnaire.settings.allowFileAccess = true

        // Bridge for the questionnaire template: the page reports the chosen answer id
        wvQuestionnaire.addJavascriptInterface(object : Any(){
            // The template page calls window.Android.processAnswerEvent(id), and calls from the
            // page arrive on a WebView background thread rather than the main thread.
            @JavascriptInterface
            fun processAnswerEvent(eventId:String){
                // The id must parse as an Int, or toInt throws NumberFormatException; the native
                // answer list uses the String overload of answerTheQuestion instead.
                receiptPresenter.answerTheQuestion(eventId.toInt())
            }
        }, "Android")

        // Debug preview mode: the caller supplies an ad URL and a "duration" that falls back to 1,
        // and both are handed to the presenter through initDebug.
        if (intent.hasExtra("url")) {
            val url = intent.getStringExtra("url")
            val durationScroll = intent.getLongExtra("duration", 1L)

            // The spinner stays up until the presenter delivers a file to updateAdFile.
            setProgressLoad(true)
            nextAdButton.text = getText(R.string.repeat_ad)
            debugToolsLayout.visibility = View.VISIBLE
            // receiptPresenter is read here, so attachPresenter must already have run; the
            // lateinit field would otherwise throw.
            receiptPresenter.memoryUsageMonitor()
            receiptPresenter.enableFilesInfo(true)
            // The touch listener toggles the debug buttons on ACTION_DOWN only. Returning true
            // consumes every touch, so the ad page itself never receives input.
            wvAdvert.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    receiptPresenter.changeVisibilityDebugButtons()
                }
                true
            }

            nextAdButton.setOnClickListener {
                AdProvider.callNextAd()
            }

            // A false result from the reload is only logged; the spinner is shown again either way
            // and is cleared by the next updateAdFile.
            reloadFileButton.setOnClickListener {
                val result = AdRepository.reloadAdFileForDebug()
                setProgressLoad(true)
                if (!result) Log.e("ReceiptActivity", "Error on reload")
            }
            if (url != null) {
                receiptPresenter.initDebug(url, durationScroll)
            }
        } else if (CDApp.customerDisplayApp.debugMode) {
            wvAdvert.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    receiptPresenter.changeVisibilityDebugButtons()
                }
                true
            }
            receiptPresenter.memoryUsageMonitor()
            receiptPresenter.enableFilesInfo(true)
            debugToolsLayout.visibility = View.VISIBLE
            reloadFileButton.setOnClickListener {
                AdRepository.refreshAdData()
            }
            nextAdButton.setOnClickListener {
                AdProvider.callNextAd()
            }
        } else {
            // Plain display: every touch on the ad is consumed and nothing else happens.
            wvAdvert.setOnTouchListener { _, _ ->
                true
            }
        }
        // Starting an already running service only delivers another start command to it, so
        // repeating this on each onCreate does not create duplicates.
        startService(Intent(this, AdReportSendService::class.java))
        startService(Intent(this, QuestionnaireReportSendService::class.java))
    }

    private fun initReceiptAdapter() {
        val llm = LinearLayoutManager(this)
        receiptAdapter = ReceiptAdapter()

        // The fog overlay shows once the first completely visible row is past the top. For
        // example, position 0 hides it, position 3 shows it, and NO_POSITION (-1, when no row is
        // fully visible) also hides it.
        receiptTextMain.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstFullVisiblePosition = llm.findFirstCompletelyVisibleItemPosition()
                fogCareView.visibility = when (firstFullVisiblePosition > 0) {
                    true -> View.VISIBLE
                    false -> View.INVISIBLE
                }
            }
        })
        receiptTextMain.layoutManager = llm
        receiptTextMain.adapter = receiptAdapter
    }

    private fun initAnswersAdapter() {
        answersAdapter = AnswersAdapter()
        answersList.layoutManager = LinearLayoutManager(this)
        answersList.adapter = answersAdapter
    }

    override fun onResume() {
        super.onResume()
        // Binding here and unbinding in onPause limits presenter updates to the time the activity
        // is in the foreground.
        receiptPresenter.bind(this)
        // DriverService is started again on every resume.
        startService(Intent(this, DriverService::class.java))
    }

    /**
     * true shifts the tools layout down by its own measured height and false returns it to its
     * layout position; both animations take 300 ms.
     */
    override fun showDebugTools(isShow: Boolean) {
        if (isShow) {
            debugToolsLayout.animate()
                .translationY(debugToolsLayout.height.toFloat())
                .setDuration(300)
                .start()
        }
        if (!isShow) {
            debugToolsLayout.animate()
                .translationY(0f)
                .setDuration(300)
                .start()
        }
    }

    override fun onPause() {
        super.onPause()
        receiptPresenter.unbind()
    }

    /**
     * The list scrolls to its last row, and that last line is repeated in the added-item block.
     * Locale.ENGLISH fixes a dot as the decimal separator, so a price of 12.5 shows as "12.50".
     */
    override fun updateReceipt(lines: List<CheckLine>, header: String, subHeader: String, footer: String, subFooter: String) {
        receiptAdapter.updateList(lines)
        val size = receiptAdapter.itemCount
        if (size > 0) {
            addedItem.visibility = View.VISIBLE
            questionnaireDivider.visibility = View.VISIBLE
            receiptTextMain.layoutManager?.scrollToPosition(receiptAdapter.itemCount - 1)
            itemName.text = lines.last().name
            itemPrice.text = String.format(Locale.ENGLISH, "%1.2f", lines.last().price)
        } else {
            addedItem.visibility = View.GONE
            questionnaireDivider.visibility = View.GONE
            itemName.text = ""
            itemPrice.text = ""
        }
        headerText.text = header
        subFooterText.text = subFooter
        footerText.text = footer
    }

    /**
     * Splits the text at its first newline. For "Shop\nThanks", header becomes "Shop" and
     * subHeader becomes "\nThanks", which trims to "Thanks". A newline at index 0 does not split,
     * so that whole text is trimmed into header.
     */
    override fun updateReceiptText(text: String) {
        var header = text
        var subHeader = ""
        val headerEndIndex = text.indexOf("\n")
        if (headerEndIndex > 0) {
            header = text.substring(0, headerEndIndex)
            subHeader = text.substring(headerEndIndex)
        }
        header = header.trim()
        subHeader = subHeader.trim()

        // The same processed header feeds all four placements, and only the above-advertising mode
        // also shows subHeader.
        val receiptText = receiptPresenter.getLast2LinesOfReceipt(header)
        receiptTextAbove.text = receiptText
        receiptTextAbove2.text = subHeader
        receiptTextUnder.text = receiptText
        receiptTextTop.text = receiptText
        receiptTextBottom.text = receiptText
    }

    /**
     * Header and footer texts and the visibility of the added-item block are left unchanged here.
     */
    override fun clearReceipt() {
        receiptAdapter.updateList(ArrayList())
        itemName.text = ""
        itemPrice.text = ""
        receiptTextAbove.text = ""
        receiptTextAbove2.text = ""
        receiptTextUnder.text = ""
        receiptTextTop.text = ""
        receiptTextBottom.text = ""
    }

    override fun hideSystemBars() {
        window.decorView.systemUiVisibility = UI_OPTIONS
    }

    override fun updateBackgroundImage(image: Drawable) {
        backgroundImage.setImageDrawable(image)
    }

    override fun beforeEndOfAdFile() {
        wvAdvert.animate()
            .alpha(0f)
            .setDuration(DURATION_TRANSITION_ANIM)
            .start()
    }

    /**
     * The spinner is hidden before the load starts, and the WebViewClient fades the ad in when the
     * page finishes.
     */
    override fun updateAdFile(adFileToShow: File) {
        setProgressLoad(false)
        wvAdvert.loadUrl("file:///${adFileToShow.absolutePath}")
    }

    /**
     * The template starts transparent and the native answer list is hidden, so the 200 ms fade in
     * onPageFinished reveals the template only after it has loaded.
     */
    override fun updateTemplateFile(templateFile: File) {
        wvQuestionnaire.alpha = 0f
        wvQuestionnaire.visibility = View.VISIBLE
        questionnaireWithoutTemplate.visibility = View.GONE

        wvQuestionnaire.loadUrl("file:///${templateFile.absolutePath}")
    }

    override fun showQRCode(header: String, qrBitmap: Bitmap) {
        qrHeader.text = header
        qrCode.setImageBitmap(qrBitmap)
    }

    override fun setIsQRCodeVisible(isVisible: Boolean) {
        qrCodeFrame.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Has an effect only when the receipt is full screen. At an event's start the ad frame is
     * shown; at its end it is hidden only in advanced mode with the receipt shown, so the
     * full-screen receipt replaces the ad.
     */
    override fun eventSubjectBlockChange(receiptMode: Int, show: Boolean, isEventStart: Boolean) {
        Log.d("eventSubjectBlockChange", "isEventStart: $isEventStart receiptFullScreen: ${AdRepository.receiptFullScreen}")
        if(AdRepository.receiptFullScreen){
            if (isEventStart) {
                flAdvert.visibility = View.VISIBLE
            } else {
                if (receiptMode == SettingsRepository.RECEIPT_MODE_ADVANCED && show) {
                    flAdvert.visibility = View.GONE
                } else {
                    flAdvert.visibility = View.VISIBLE
                }
            }
        }

    }

    override fun setProgressLoad(isLoad: Boolean) {
        loadProgressBar.visibility = when (isLoad) {
            true -> View.VISIBLE
            false -> View.INVISIBLE
        }
    }

    /**
     * Showing fades the background out and only then makes the WebView visible. Hiding fades the
     * background in, then removes the WebView and loads about:blank, which replaces the page so
     * its scripts and media stop.
     */
    override fun updateAdVisibility(isVisible: Boolean) {
        if (isVisible) {
            backgroundImage.animate()
                .alpha(0f)
                .setDuration(DURATION_TRANSITION_ANIM)
                .withEndAction {
                    wvAdvert.visibility = View.VISIBLE
                }
                .start()
        } else {
            backgroundImage.animate()
                .alpha(1f)
                .setDuration(DURATION_TRANSITION_ANIM)
                .withEndAction {
                    wvAdvert.visibility = View.GONE
                    wvAdvert.loadUrl("about:blank")
                }
                .start()
        }
    }

    /**
     * Every receipt view is hidden first, so exactly one mode's views end up visible. When show is
     * false, or the mode matches no branch, everything stays hidden.
     */
    override fun updateReceiptMode(receiptMode: Int, show: Boolean) {
        receiptTextMainContainer.visibility = View.GONE
        fadeBorderCheck.visibility = View.GONE
        addedItem.visibility = View.GONE
        questionnaireDivider.visibility = View.GONE
        receiptTextAbove.visibility = View.GONE
        receiptTextAbove2.visibility = View.GONE
        receiptTextUnder.visibility = View.GONE
        receiptTextTop.visibility = View.GONE
        receiptTextBottom.visibility = View.GONE
        if (!show) return
        when (receiptMode) {
            SettingsRepository.RECEIPT_MODE_ADVANCED -> {
                receiptTextMainContainer.visibility = View.VISIBLE
                fadeBorderCheck.visibility = View.VISIBLE
            }
            SettingsRepository.RECEIPT_MODE_TEXT_ABOVE_ADVERTISING -> {
                receiptTextAbove.visibility = View.VISIBLE
                receiptTextAbove2.visibility = View.VISIBLE
            }
            SettingsRepository.RECEIPT_MODE_TEXT_UNDER_ADVERTISING -> receiptTextUnder.visibility = View.VISIBLE
            SettingsRepository.RECEIPT_MODE_TEXT_ON_ADVERTISING_TOP -> receiptTextTop.visibility = View.VISIBLE
            SettingsRepository.RECEIPT_MODE_TEXT_ON_ADVERTISING_BOTTOM -> receiptTextBottom.visibility = View.VISIBLE
        }
    }

    /**
     * Native questionnaire: the template WebView is hidden and the list fades in over 200 ms.
     * index and sizeQuestionnaire fill the resource's progress text.
     */
    override fun updateQuestionnaire(question: Question, sizeQuestionnaire: Int, index: Int) {
        wvQuestionnaire.visibility = View.GONE
        questionnaireWithoutTemplate.visibility = View.VISIBLE

        questionnaireWithoutTemplate.alpha = 0f
        questionnaireWithoutTemplate.animate()
            .alpha(1f)
            .setDuration(200)
            .start()

        questionTitleText.text = question.name
        questionnaireAmount.text = getString(R.string.questionnaire_amount, index, sizeQuestionnaire)
        answersAdapter.updateList(question.answers, object : AnswersAdapter.OnAnswerClickListener {
            override fun onClick(answer: String) {
                receiptPresenter.answerTheQuestion(answer)
            }
        })
    }

    /**
     * A null listener is passed along with the empty list, so the adapter keeps no callback from
     * the previous question.
     */
    override fun clearQuestionnaire() {
        questionTitleText.text = ""
        questionnaireAmount.text = ""
        answersAdapter.updateList(ArrayList(), null)
    }

    /**
     * INVISIBLE keeps the container's space in the layout, so the surrounding views do not shift.
     */
    override fun updateQuestionnaireVisibility(isVisible: Boolean) {
        questionnaireContainer.visibility = when (isVisible) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }

    /**
     * The result is set before super finishes the activity, so the caller receives RESULT_OK.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    /**
     * Reuses a presenter stored under this viewId, so its state survives activity recreation;
     * otherwise a new one is made. The cast throws if the stored presenter is not a
     * ReceiptPresenter.
     */
    override fun attachPresenter() {
        val presenter = PresentersStorage.getPresenter(viewId!!)
        if (presenter == null) {
            receiptPresenter = ReceiptPresenter()
        } else {
            receiptPresenter = presenter as ReceiptPresenter
        }
    }

    /**
     * Both values are printed as given with a megabyte suffix; no unit conversion happens here.
     */
    override fun updateMemoryIndicators(usage: Long, available: Long) {
        usageMemoryTextView.text = "Использовано: ${usage}Мб"
        availableMemoryTextView.text = "Доступно: ${available}Мб"
    }

    override fun updateFilesInfo(info: String) {
        filesDescriptionsTextView.text = info
    }

    /**
     * Returns the instance chosen in attachPresenter, so it is only valid after that call.
     */
    override fun getPresenter(): IPresenter<out IView> = receiptPresenter
}
