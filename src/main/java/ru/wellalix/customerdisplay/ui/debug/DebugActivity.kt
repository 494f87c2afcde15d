/*
 * Builds a debug screen whose controls depend on whether the shop repository reports offline mode.
 * When offline, it sends a URL and duration for the receipt screen and a new server address to
 * DebugPresenter as raw text. When online, it toggles the app-wide debug flag, requests a push
 * token refresh, and offers a picker of home-screen launchers to switch to. The error, message and
 * navigation methods implement DebugView for that presenter, which is reused from
 * PresentersStorage when present, bound in onResume and unbound in onPause.
 */
package ru.wellalix.customerdisplay.ui.debug

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import io.reactivex.schedulers.Schedulers

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.PushTokenRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.PresentersStorage
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity

class DebugActivity : BaseActivity(), DebugView {
    private lateinit var debugPresenter: DebugPresenter
    /**
     * Matched in onActivityResult to clean up ad data once the receipt screen returns.
     */
    private val RECEIPT_SCREEN_REQUEST_CODE = 3001

    /**
     * Holds launcher entries in the same order as the label adapter built in runDefaultLauncher,
     * so one dialog position indexes both.
     */
    var arrayAdapter: ArrayAdapter<ResolveInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_new)

        // blockingGet runs the query on an io thread but holds the calling thread until it
        // answers, because the layout branch needs the result before onCreate returns. An error
        // from the query is rethrown here.
        if (ShopRepository.isOffline().subscribeOn(Schedulers.io()).blockingGet()) {
            findViewById<LinearLayout>(R.id.manualDebug).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.serverAddressSettings).visibility = View.VISIBLE

            findViewById<Button>(R.id.showButton).setOnClickListener {
                // The URL and duration are passed to the presenter as unparsed strings.
                debugPresenter.showFile(findViewById<EditText>(R.id.urlRequestEditText).text.toString(), findViewById<EditText>(R.id.durationEditText).text.toString())
            }

            findViewById<EditText>(R.id.serverAddressEditText).apply {
                // Prefilled with the stored address, so the user edits the current value.
                setText(SettingsRepository.addressServerString)
            }
            findViewById<Button>(R.id.saveServerAddress).setOnClickListener {
                debugPresenter.saveAddress(findViewById<EditText>(R.id.serverAddressEditText).text.toString())
            }
        } else {
            findViewById<Button>(R.id.workModeButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.pushTokenResetButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.runHome).visibility = View.VISIBLE

            findViewById<Button>(R.id.workModeButton).setOnClickListener {
                // Flips the app-wide flag, then updates the label and colours from its new value.
                // The label reads "off" while debug mode is on.
                CDApp.customerDisplayApp.debugMode = !CDApp.customerDisplayApp.debugMode
                findViewById<Button>(R.id.workModeButton).setText(if(CDApp.customerDisplayApp.debugMode) R.string.work_mode_off else R.string.work_mode_on)
                changeButtonDecor(CDApp.customerDisplayApp.debugMode)
            }
            findViewById<Button>(R.id.pushTokenResetButton).setOnClickListener {
                PushTokenRepository.updatePushToken(true)
            }

            // The initial label and decor come from the current flag, since the listener only
            // updates them after a tap.
            findViewById<Button>(R.id.workModeButton).setText(if(CDApp.customerDisplayApp.debugMode) R.string.work_mode_off else R.string.work_mode_on)
            findViewById<Button>(R.id.runHome).setOnClickListener {
                runDefaultLauncher()
            }
            changeButtonDecor(CDApp.customerDisplayApp.debugMode)
        }
    }

    /**
     * Orange text on a thin orange border while debug mode is on; in that branch the border
     * drawable, set last, replaces the white background colour. Otherwise the text is white on a
     * plain orange background.
     */
    private fun changeButtonDecor(debugMode: Boolean) {
        if(debugMode) {
            findViewById<Button>(R.id.workModeButton).setTextColor(ContextCompat.getColor(this, R.color.default_orange))
            findViewById<Button>(R.id.workModeButton).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.workModeButton).background = getDrawable(R.drawable.orange_thin_border)
        } else {
            findViewById<Button>(R.id.workModeButton).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.workModeButton).setBackgroundColor(ContextCompat.getColor(this, R.color.default_orange))
        }
    }

    override fun attachPresenter() {
        // Reuses the presenter stored under this view's id, so an instance kept across recreation
        // keeps its state; a new one is made only when none is stored. getViewId must not return
        // null here.
        debugPresenter = (PresentersStorage.getPresenter<DebugView>(getViewId()!!) as DebugPresenter?) ?: DebugPresenter()
    }

    override fun showDurationEditTextError() {
        findViewById<EditText>(R.id.durationEditText).error = getString(R.string.wrong_number)
    }

    override fun showNullDurationEditTextError() {
        findViewById<EditText>(R.id.durationEditText).error = getString(R.string.null_duration)
    }

    override fun showUrlEditTextError() {
        findViewById<EditText>(R.id.urlRequestEditText).error = getString(R.string.wrong_url)
    }

    override fun showUrlAddressServerError() {
        findViewById<EditText>(R.id.serverAddressEditText).error = getString(R.string.wrong_url)
    }

    override fun showEmptyUrlAddressServerError() {
        findViewById<EditText>(R.id.serverAddressEditText).error = getString(R.string.empty_address)
    }

    override fun showMessage(msg: String) {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.rootView), msg, Snackbar.LENGTH_LONG).show()
    }

    override fun toReceiptActivity(url : String, duration: Long) {
        val intent = Intent(this, ReceiptActivity::class.java)
        intent.putExtra("url", findViewById<EditText>(R.id.urlRequestEditText).text.toString())
        intent.putExtra("duration", duration)
        // Started for a result so that onActivityResult can clean up when the receipt screen
        // closes.
        startActivityForResult(intent, RECEIPT_SCREEN_REQUEST_CODE)
    }

    override fun onResume() {
        super.onResume()
        // Binding here and unbinding in onPause lets the presenter reach this view only while it
        // is in the foreground, and view subscriptions are cleared on each pause.
        debugPresenter.bind(this)
    }

    override fun onPause() {
        super.onPause()
        debugPresenter.unbind()
    }

    override fun toSignInScreen() {
        val intent = Intent(this, SignInActivity::class.java)
        // These flags start sign-in as a fresh task and clear the old one; finish also ends this
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun startMenuScreen() {
        val intent = Intent(this, MenuActivity::class.java)
        intent.putExtra("need_start_receipt_screen", false)
        // Uses the same task-clearing flags as toSignInScreen, without an explicit finish.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RECEIPT_SCREEN_REQUEST_CODE) {
            // Runs for any result code the receipt screen returns, including a cancel.
            AdRepository.cleanUpAfterDebugging()
        }
    }

    override fun onBackPressed() {
        // The stored presenter is dropped first, so the next time this screen opens it creates a
        // new DebugPresenter.
        PresentersStorage.removePresenter(getViewId()!!)
        debugPresenter.onBackPressed()
    }

    override fun getPresenter(): IPresenter<DebugView> = debugPresenter

    // Activities that handle the HOME intent
    fun getHomeLauncherList(): List<ResolveInfo> {
        // Flags of 0 mean no MATCH_DEFAULT_ONLY restriction, so launchers without the DEFAULT
        // category are listed too.
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        val pManager = packageManager
        return pManager.queryIntentActivities(homeIntent, 0)
    }

    /**
     * Shows a single-choice dialog listing home launchers by application label. Picking one hands
     * its ResolveInfo to launchApp.
     */
    fun runDefaultLauncher() {
        val resolveInfoList = getHomeLauncherList()
        val builder: AlertDialog.Builder
        builder = AlertDialog.Builder(this)
        builder.setTitle("Select One Name:-")
        arrayAdapter = ArrayAdapter(this, android.R.layout.select_dialog_singlechoice)
        val pm = packageManager
        val adapter_apps = ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice)
        // Both adapters are filled in one pass so that position i matches in each; for example,
        // tapping the second label launches resolveInfoList[1].
        for (resolveInfo in resolveInfoList) {
            arrayAdapter!!.add(resolveInfo)
            val app = pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString()
            adapter_apps.add(app)
        }
        builder.setNegativeButton("cancel") { dialog, which -> dialog.dismiss() }
        // The click index selects the matching ResolveInfo from arrayAdapter. The dialog closes
        // after the click.
        builder.setAdapter(adapter_apps) { dialog, which ->
            val resolveInfo = arrayAdapter!!.getItem(which)
            launchApp(resolveInfo!!)
        }
        builder.show()
    }

    fun launchApp(resolveInfo: ResolveInfo) {
        // Fetch the chosen activity to launch.
        val res_intent =
            Intent()
        // Targets exactly the chosen package and activity class, so the query below can return at
        // most that component.
        res_intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)

        val pm = this.packageManager
        // Limited to the chosen activity; a named component needs no default-category filter.
        val availables: List<ResolveInfo>? = pm.queryIntentActivities(res_intent, PackageManager.MATCH_DEFAULT_ONLY)
        // With no match, nothing is launched and this screen stays open.
        if (availables!!.size > 0) {
            // Pick the best activity to launch using the flags.
            var resInfo: ResolveInfo? = availables[0]
            // Keeps the entry with the largest activityInfo.flags value, the first one on ties;
            // with a single match, that match is used.
            for (resolve in availables) {
                if (resInfo!!.activityInfo.flags < resolve.activityInfo.flags) {
                    resInfo = resolve
                }
            }
            val target = resInfo!!.activityInfo

            val label = pm.getApplicationLabel(target.applicationInfo)
            val name = ComponentName(target.applicationInfo.packageName, target.name)
            val launchIntent = Intent(Intent.ACTION_MAIN)
            // NEW_TASK with RESET_TASK_IF_NEEDED starts the launcher in its own task, or brings an
            // existing one forward reset if needed. This activity then finishes.
            launchIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            launchIntent.component = name
            this.startActivity(launchIntent)
            finish()
        }
    }
}
