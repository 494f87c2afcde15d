/*
 * Builds the settings menu of a customer display app, passing each button tap to a MenuPresenter,
 * which calls back through the MenuView methods to open other screens, switch between offline and
 * store layouts, or end the process. The presenter is either reused from PresentersStorage or
 * created in attachPresenter, is bound in onResume and unbound in onPause, so its callbacks reach
 * the views only while the screen is in the foreground. onCreate also fills a spinner of storage
 * folders and saves the user's choice to AdRepository. Activity results and permission results
 * come back through request codes and resume the background-image, receipt-screen and device-admin
 * flows.
 */
package ru.wellalix.customerdisplay.ui.menu

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_menu.*

import kotlin.system.exitProcess

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.reportsendservice.AdReportSendService
import ru.wellalix.customerdisplay.reportsendservice.QuestionnaireReportSendService
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage
import ru.wellalix.customerdisplay.ui.debug.DebugActivity
import ru.wellalix.customerdisplay.ui.qr.GenerateQRCodeActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.receipt_mode.ReceiptModeActivity
import ru.wellalix.customerdisplay.ui.shops.ShopsListActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity

class MenuActivity : BaseActivity(), MenuView {
    /**
     * Each request code picks the branch of onActivityResult that handles the returning screen;
     * any code not listed goes to the superclass.
     */
    private val RECEIPT_SCREEN_REQUEST_CODE = 146
    private val SELECT_IMAGE_REQUEST_CODE = 142
    private val ADMIN_REQUEST_CODE = 111

    /**
     * Declared lateinit, so it must be assigned in attachPresenter before onCreate or onResume
     * read it, or those reads throw.
     */
    private lateinit var menuPresenter: MenuPresenter

    /**
     * Stays false until the spinner's first onItemSelected call, so that call does not overwrite
     * the saved storage place.
     */
    private var flagOnSelectItem = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // The extra is only read when it is present, so the default of true applies just when the
        // key holds a value that is not a boolean.
        if (intent.hasExtra("need_start_receipt_screen"))
            menuPresenter.needStartReceiptScreen =
                    intent.getBooleanExtra("need_start_receipt_screen", true)
        tvMenuAndroidId.text = DEVICE_ID
        btnChangeStore.setOnClickListener { menuPresenter.changeStoreClicked() }
        resetSettings.setOnClickListener { menuPresenter.resetSettingsClicked() }
        btnStartWork.setOnClickListener { menuPresenter.startWorkClicked() }
        btnSettings.setOnClickListener { menuPresenter.startSettingClicked() }
        btnReceiptSettings.setOnClickListener { menuPresenter.changeReceiptDisplayClicked() }
        btnChangeBackground.setOnClickListener { menuPresenter.changeBackgroundClicked() }
        qrCode.setOnClickListener { menuPresenter.qrClicked() }
        imageLogo.setOnClickListener { menuPresenter.clickOnLogo() }

        swReceiptFullScreen.isChecked = AdRepository.receiptFullScreen
        swReceiptFullScreen.setOnCheckedChangeListener { _, isChecked ->
            AdRepository.changeReceiptFullScreen(isChecked)
        }

        try {
            // Entry 0 is always the internal files directory, and each external movies directory
            // follows it. Null entries, which the platform returns for volumes it cannot use, are
            // skipped, so with one usable card the list has two paths.
            val list = applicationContext.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
            val arrayList = ArrayList<String>()
            val defaultPath = (CDApp.customerDisplayApp.filesDir).absolutePath
            arrayList.add(defaultPath)
            for (file in list) {
                file?.let { arrayList.add(it.absolutePath) }
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayList)
            spinner_storage.adapter = adapter

            // Position 0 is set first without animation, then the saved path is selected if it is
            // in the list; if it is missing, the internal directory stays selected.
            spinner_storage.setSelection(0, false)
            selectSpinnerItemByValue(spinner_storage, SettingsRepository.getStoragePlace())

            spinner_storage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The first call comes from the initial selection, not from the user
                    if (flagOnSelectItem) {
                        AdRepository.changeStoragePlace(adapter.getItem(position).toString())
                    }
                    flagOnSelectItem = true
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        } catch (re: RuntimeException) {
            // Any RuntimeException while building the spinner is shown to the user, and "Закрыть"
            // goes through onBackPressed, which opens the exit prompt rather than closing the
            // screen.
            AlertDialog.Builder(this)
                    .setMessage(re.message)
                    .setNegativeButton("Закрыть") { _, _ -> onBackPressed() }
                    .create().show()
        }

    }

    /**
     * Compares each adapter item's toString with value and selects the first match; if nothing
     * matches, the current selection is left alone.
     */
    fun selectSpinnerItemByValue(spnr: Spinner, value: String) {
        val adapter = spnr.adapter as ArrayAdapter<*>
        for (position in 0 until adapter.count) {
            if (adapter.getItem(position).toString() == value) {
                spnr.setSelection(position)
                return
            }
        }
    }

    override fun attachPresenter() {
        // getViewId must not be null here, because the !! throws; a presenter already stored under
        // that id is reused, so its state survives the activity being recreated.
        menuPresenter = PresentersStorage
                .getPresenter(getViewId()!!) as MenuPresenter? ?: MenuPresenter()
    }

    override fun startDebugScreen() {
        val openSettingsIntent = Intent(this, DebugActivity::class.java)
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the debug screen becomes
        // the only activity and Back cannot return to this menu.
        openSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(openSettingsIntent)
    }

    private fun requestAdminPermission() {
        // Opens the system screen that asks the user to activate this app's device-admin component
        // with the given explanation; the answer arrives in onActivityResult under
        // ADMIN_REQUEST_CODE.
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, SettingsRepository.getComponentName())
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Данное разрешение позволит " +
                "мобильному приложению автоматически блокировать устройсто после окончания" +
                " рабочего дня.")
        startActivityForResult(intent, ADMIN_REQUEST_CODE)
    }

    override fun onResume() {
        super.onResume()
        // The button is only shown here and only hidden after a RESULT_OK in onActivityResult, so
        // it reappears on each resume while admin rights are still inactive.
        if (!SettingsRepository.isAdminActive()) {
            btnAllowLockScreen.visibility = View.VISIBLE
            btnAllowLockScreen.setOnClickListener {
                requestAdminPermission()
            }
        }
        // Binding comes after the admin check so the presenter attaches to a fully set-up view.
        menuPresenter.bind(this)
    }

    override fun onPause() {
        super.onPause()
        menuPresenter.unbind()
    }

    override fun setStoreName(name: String) {
        tvStoreName.text = getString(R.string.store_name, name)
    }

    override fun setShopKey(key: String) {
        etMenuStoreKey.setText(key)
    }

    override fun showQR() {
        val intent = Intent(this, GenerateQRCodeActivity::class.java)
        // Passes whatever text the key field holds at the moment of the tap, including any edits
        // the user made.
        intent.putExtra("store_key", etMenuStoreKey.text.toString())
        startActivity(intent)
    }

    override fun changeStore() {
        startActivity(Intent(this, ShopsListActivity::class.java))
    }

    override fun startWork() {
        // The result code decides in onActivityResult whether the receipt screen must be reopened
        // on the next start.
        startActivityForResult(Intent(this, ReceiptActivity::class.java), RECEIPT_SCREEN_REQUEST_CODE)
    }

    override fun toSignInScreen() {
        val intent = Intent(this, SignInActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // finish is called as well as clearing the task, so this menu does not stay behind the
        // sign-in screen.
        finish()
    }

    override fun stopServicesReport() {
        stopService(Intent(this, AdReportSendService::class.java))
        stopService(Intent(this, QuestionnaireReportSendService::class.java))
    }

    override fun setMode(offline: Boolean) {
        // Offline mode hides the store title, the store data and the change-store button, and
        // shows the background and receipt buttons; the two groups are never visible together.
        tvTitle.setText(if(offline) R.string.offline_mode else R.string.store_title)
        tvStoreName.visibility = if(offline) View.GONE else View.VISIBLE
        storeDataContainer.visibility = if(offline) View.GONE else View.VISIBLE
        btnChangeStore.visibility = if(offline) View.GONE else View.VISIBLE

        btnChangeBackground.visibility = if(offline) View.VISIBLE else View.GONE
        btnReceiptSettings.visibility = if(offline) View.VISIBLE else View.GONE
    }

    override fun startSettings() {
        // Ends the whole process with status -1 instead of opening a screen.
        exitProcess(-1)
    }

    override fun changeBackground() {
        // From API 23 on, a missing read-storage grant first triggers the permission request, and
        // a grant then calls this method again. Below API 23, the image picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) {
            requestPermission()
        } else {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, ""), SELECT_IMAGE_REQUEST_CODE)
        }
    }

    private fun checkPermission(): Boolean {
        val result: Int = ContextCompat.checkSelfPermission(applicationContext, READ_EXTERNAL_STORAGE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // 1050 must match the case in onRequestPermissionsResult, or the answer is ignored.
        ActivityCompat.requestPermissions(this, arrayOf<String>(READ_EXTERNAL_STORAGE), 1050)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults array, which arrives when the request is cancelled, is
            // ignored, and no message is shown.
            1050 -> if (grantResults.isNotEmpty()) {
                val storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (storageAccepted) {
                    Toast.makeText(applicationContext, getString(R.string.permission_granted), Toast.LENGTH_LONG).show()
                    changeBackground()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show()
                    //NOTE ===> if User click on Deny
                    if (Build.VERSION.SDK_INT >= 23) {
                        // The explanation dialog appears only when the system says a rationale
                        // should be shown. After a denial with "don't ask again", nothing more
                        // happens beyond the toast.
                        if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {

                            showMessageOKCancel(getString(R.string.to_continue_need_permission_external_storage),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(arrayOf(READ_EXTERNAL_STORAGE),
                                                    1050)
                                        }
                                    }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * "Хорошо" (OK) runs the caller's listener, while "Отмена" (Cancel) goes through onBackPressed
     * to the exit prompt.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Хорошо", okListener)
                .setNegativeButton("Отмена", { _, _ -> onBackPressed() })
                .create()
                .show()
    }

    override fun changeReceiptDisplay() {
        startActivity(Intent(this, ReceiptModeActivity::class.java))
    }

    override fun showImageSelected(success: Boolean) {
        // The root content view holds the snackbar; the message shows whether the presenter
        // accepted the chosen image.
        Snackbar.make(findViewById(android.R.id.content)!!, getString(
                if (success)
                    R.string.menu_image_select_success
                else
                    R.string.menu_image_select_error), Snackbar.LENGTH_SHORT)
                .show()
    }

    override fun onBackPressed() {
        // The listener passed in does nothing, so choosing that button only closes the dialog;
        // Back never simply leaves this screen.
        showExitMessage("Завершить работу программы?",
                DialogInterface.OnClickListener { dialog, which ->
                    //do nothing
                })
    }

    /**
     * The positive slot holds "Нет" (No) and runs okListener. The negative slot holds "Да" (Yes)
     * and ends the process.
     */
    private fun showExitMessage(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Нет", okListener)
                .setNegativeButton("Да", DialogInterface.OnClickListener { dialog, which ->
                    exitProcess(-1)
                })
                .create()
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SELECT_IMAGE_REQUEST_CODE -> {
                // A cancelled picker returns null data and is ignored. If the returned Intent has
                // no URI, the !! on the next line throws.
                if (data == null) {
                    return
                }
                menuPresenter.imageSelected(data.data!!)
            }
            RECEIPT_SCREEN_REQUEST_CODE -> {
                // needStartReceiptScreen is cleared only when the receipt screen reports
                // RESULT_OK; any other result leaves it as it was.
                if (Activity.RESULT_OK != resultCode) {
                    return
                }
                menuPresenter.needStartReceiptScreen = false
            }
            ADMIN_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    btnAllowLockScreen.visibility = View.GONE
                    Log.i("DeviceAdmin", "Admin enabled!")
                } else {
                    Log.i("DeviceAdmin", "Admin enable FAILED!")
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Returns the package name of each activity that matches MAIN with the LAUNCHER category, in
     * the order the package manager lists them. A package with several launcher activities appears
     * once for each.
     */
    fun getDefaultLauncherList(): Array<String> {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pm = packageManager
        val resolveInfoList = pm.queryIntentActivities(intent, 0)
        val pkgName = Array(resolveInfoList.size, { "" })
        for (i in pkgName.indices) {
            pkgName[i] = resolveInfoList[i].activityInfo.packageName
        }
        return pkgName
    }

    fun runDefaultLauncher(packageName: String) {
        val pkgName = getDefaultLauncherList()
        val pm = packageManager
        // Always launches the package at index 2 of the launcher list, and throws if that list has
        // fewer than three entries. packageName is used only to build the market URI when that
        // package has no launch intent.
        var launchIntent = pm.getLaunchIntentForPackage(pkgName[2])
        if (launchIntent == null) {
            launchIntent = Intent(Intent.ACTION_VIEW)
            launchIntent.data = Uri.parse("market://details?id=" + packageName)
        }
        launchIntent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launchIntent)
    }

    /**
     * Gives the base activity the same presenter instance that attachPresenter chose.
     */
    override fun getPresenter(): IPresenter<out IView> {
        return menuPresenter
    }



    companion object {
    }
}
