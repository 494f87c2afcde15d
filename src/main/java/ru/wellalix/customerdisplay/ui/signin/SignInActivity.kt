/*
 * Sign-in screen: it collects a store key and a storage directory, passes them to SignInPresenter,
 * and carries out the presenter's callbacks through SignInView, such as navigation, loading state
 * and errors. attachPresenter reuses a presenter from PresentersStorage or creates one. The
 * presenter is bound in onResume and unbound in onPause, and the key watcher is added and removed
 * in the same pair. onCreate wires the buttons, registers a USB permission receiver and starts the
 * storage permission check. Once write access is granted, readExternalStoragesMetadata fills the
 * storage spinner and writes later spinner and switch changes through to AdRepository.
 */
package ru.wellalix.customerdisplay.ui.signin

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView
import java.io.PrintWriter
import java.io.StringWriter
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage
import ru.wellalix.customerdisplay.ui.debug.DebugActivity
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.qr.ScanQRCodeActivity

class SignInActivity : BaseActivity(), SignInView {

    /**
     * Shared by the IntentFilter and PendingIntent in onCreate; LaunchReceiver keeps its own copy,
     * and the two strings must stay equal for the broadcast to match.
     */
    private val ACTION_USB_PERMISSION =
        "com.android.example.USB_PERMISSION"
    /**
     * lateinit, so any click handler or the key watcher that runs before attachPresenter has
     * assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var signInPresenter: SignInPresenter
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST_READ_MEDIA = 1111
    /**
     * Stays false until the first onItemSelected call after the spinner listener is installed, so
     * that call is not saved as a user choice.
     */
    private var flagOnSelectItem = false


    // Inserts dashes after the 4th and 9th characters of the key
    private val textChanged: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {

        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {

        }

        // insert() changes the Editable, which re-enters this method; the nested call finds the
        // dash already present and stops, and dataCorrected runs once per level. Example: "ABCDE"
        // becomes "ABCD-E", and "ABCD-EFGHI" becomes "ABCD-EFGH-I".
        override fun afterTextChanged(textInput: Editable) {

            if (textInput.length > 4) {
                if (textInput[4] != '-')
                    textInput.insert(4, "-")
                // Index 9 is checked only after the first dash is in place, so it counts that
                // dash: four characters, dash, four characters, dash.
                if (textInput.length > 9) {
                    if (textInput[9] != '-')
                        textInput.insert(9, "-")
                }
            }
            signInPresenter.dataCorrected(textInput.toString())
            return
        }
    }

    /**
     * Acts only on ACTION_BOOT_COMPLETED. Any other action, including the USB permission broadcast
     * it is registered for in onCreate, falls through and does nothing.
     */
    class LaunchReceiver : BroadcastReceiver() {
        private val ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION"

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_BOOT_COMPLETED) {
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // and the catch below swallows it before any USB request is made.
                    context.packageManager.getApplicationInfo("ru.wellalix.customerdisplay", 0)
                    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    // When the user answers a permission dialog, the system fires this broadcast
                    // carrying ACTION_USB_PERMISSION.
                    val mPermissionIntent =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            Intent(ACTION_USB_PERMISSION),
                            0
                        )
                    val deviceList = usbManager.deviceList
                    for ((_, value) in deviceList) {
                        val deviceClass = value.deviceClass
                        // Only mass-storage-class devices get a permission request; every other
                        // attached device is skipped.
                        if (deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
                            usbManager.requestPermission(value, mPermissionIntent)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        // Sends the raw key text and the selected directory path. The path is an empty string when
        // the spinner has no adapter yet, for example before storage permission is granted.
        findViewById<Button>(R.id.signInButton).setOnClickListener {
            signInPresenter.signIn(
                findViewById<EditText>(R.id.urlRequestEditText).text.toString(),
                findViewById<Spinner>(R.id.spinner_storage).selectedItem?.toString() ?: ""
            )
        }
        findViewById<Button>(R.id.signUpButton).setOnClickListener {
            signInPresenter.signUp()

        }

        // The offline button is a FrameLayout, and setLoading disables it together with the
        // sign-in button.
        findViewById<FrameLayout>(R.id.offlineModeButton).setOnClickListener {
            signInPresenter.signInOffline()

        }



        findViewById<ImageView>(R.id.imageLogo).setOnClickListener {
            signInPresenter.clickOnLogo()

        }

        val statusTextView = findViewById<TextView>(R.id.signInAndroidIdTextView)
        statusTextView.text = DEVICE_ID


        findViewById<ImageView>(R.id.qrCode).setOnClickListener {
            signInPresenter.scanQR()
        }

        val usbPermissionFilter = IntentFilter(ACTION_USB_PERMISSION)
        val usbPermissionLaunchReceiver = LaunchReceiver()
        registerReceiver(usbPermissionLaunchReceiver, usbPermissionFilter)
        packageManager.getApplicationInfo("ru.wellalix.customerdisplay", 0)

        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION),
            0
        )

        val deviceList = usbManager.deviceList
        deviceList.values.iterator()




        // Runs last in onCreate, so all views and listeners already exist when
        // readExternalStoragesMetadata looks them up.
        checkPermittions()
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE decides whether to ask, but both read and write are requested
     * together. When write is already granted, the spinner is filled straight away.
     */
    fun checkPermittions() {
        if (ContextCompat
                .checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat
                .requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    MY_PERMISSIONS_REQUEST_READ_MEDIA
                )
        } else {
            readExternalStoragesMetadata()
        }
    }

    /**
     * Only grantResults[0], the write permission, decides whether the spinner gets filled. Any
     * request code other than this screen's triggers a fresh check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_MEDIA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readExternalStoragesMetadata()
                }
            }
            else -> checkPermittions()
        }
    }

    /**
     * Collects a warning line for each missing mount state or permission and shows them in one
     * dialog. It then sets up the full-screen switch and the storage spinner. Any RuntimeException
     * is shown as a stack-trace dialog whose close button calls onBackPressed.
     */
    fun readExternalStoragesMetadata() {
        try {

            var sb: String = "";
            if (!isExternalStorageMounted()) {
                sb += "Android сообщает, что внешние хранилища не подключены\n"
            }
            if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                sb += "Android сообщает, нет прав на чтение внешних хранилищ\n"
            }

            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                sb += "Android сообщает, нет прав на запись во внешние хранилища\n"
            }
            // No dialog appears when storage is mounted and both permissions are held.
            if (sb.length != 0)
                showMessage(sb)

            val switchView = findViewById<Switch>(R.id.swReceiptFullScreen1)
            switchView.isChecked = AdRepository.receiptFullScreen

            val mySwitch1: Switch = findViewById(R.id.swReceiptFullScreen1)

            mySwitch1.setOnCheckedChangeListener { buttonView, isChecked ->
                AdRepository.changeReceiptFullScreen(isChecked)
            }


            // Returns one entry per storage volume, and an entry is null when that volume is not
            // available.
            val filesObj = applicationContext.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);

            val mFileList = ArrayList<String>()

            val filesDir = CDApp.customerDisplayApp.getFilesDir()
            // The internal files directory is always first, so position 0 is the default when no
            // saved value matches.
            mFileList.add(filesDir.absolutePath)

            for (mFlsObj in filesObj) {

                if (mFlsObj != null)
                    mFileList.add(mFlsObj.absolutePath)
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mFileList)

            val spinner = findViewById<Spinner>(R.id.spinner_storage)

            spinner.adapter = adapter;

            // The saved selection is applied before the listener is attached, so setting it cannot
            // itself write back to AdRepository.
            val selectedValue = SettingsRepository.getStoragePlace();
            selectSpinnerItemByValue(findViewById(R.id.spinner_storage), selectedValue)

            val spinnerObj: Spinner? = findViewById(R.id.spinner_storage)
            if (spinnerObj != null) {
                spinnerObj.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Example: the saved path sits at position 2, and the first callback
                        // reports 2 and is skipped. If the user later picks position 1, that path
                        // is saved with changeStoragePlace.
                        if (flagOnSelectItem) {
                            val spinner = findViewById<Spinner>(R.id.spinner_storage)
                            val spinnerAdapter = spinner.adapter as ArrayAdapter<String>
                            AdRepository.changeStoragePlace(spinnerAdapter.getItem(position).toString())
                        }
                        flagOnSelectItem = true
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }

        } catch (e: RuntimeException) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val sStackTrace = sw.toString() // stack trace as a string
            AlertDialog.Builder(this)
                .setMessage(sStackTrace)
                .setNegativeButton("Закрыть", { dialogInterface: DialogInterface, i: Int ->
                    onBackPressed();
                })
                .create()
                .show();
        }
    }

    /**
     * Shows a plain dialog whose close button only dismisses it.
     */
    fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton("Закрыть", { dialogInterface: DialogInterface, i: Int -> })
            .create()
            .show()
    }

    /**
     * A read-only mount also counts as mounted.
     */
    fun isExternalStorageMounted(): Boolean {
        val state = android.os.Environment.getExternalStorageState()
        return (android.os.Environment.MEDIA_MOUNTED
            == state || android.os.Environment.MEDIA_MOUNTED_READ_ONLY
            == state)
    }

    /**
     * Selects the first item whose text equals value. When nothing matches, or the adapter is
     * empty and 0..-1 is an empty range, the current selection is left as it is.
     */
    fun selectSpinnerItemByValue(spnr: Spinner, value: String) {
        val adapter = spnr.adapter as ArrayAdapter<String>
        for (position in 0..adapter.count - 1) {
            if (adapter.getItem(position).toString() == value) {
                spnr.setSelection(position)
                return
            }
        }
    }

    override fun signUp() {
        val intent = Intent(
            this,
            SignUpActivity::class.java
        )
        startActivity(intent)
    }

    /**
     * viewId!! throws when it is null. A presenter stored under this id is reused, so its state
     * survives the activity being recreated.
     */
    override fun attachPresenter() {
        val presenter = PresentersStorage.getPresenter<SignInView>(viewId!!) as SignInPresenter?
        if (presenter == null) signInPresenter = SignInPresenter()
        else
            signInPresenter = presenter
    }

    override fun onResume() {
        super.onResume()
        // Binds before the watcher is added, so the first dataCorrected call always reaches a
        // bound presenter.
        signInPresenter.bind(this)
        findViewById<EditText>(R.id.urlRequestEditText).addTextChangedListener(textChanged)
        findViewById<EditText>(R.id.urlRequestEditText).autoLinkMask
    }

    override fun onPause() {
        super.onPause()
        // Runs in the reverse order of onResume: the watcher goes first, so no text change reaches
        // the presenter after unbind.
        findViewById<EditText>(R.id.urlRequestEditText).removeTextChangedListener(textChanged)
        signInPresenter.unbind()
    }

    override fun scanQR() {
        // The result comes back in onActivityResult under SCAN_BARCODE_REQUEST.
        startActivityForResult(Intent(this, ScanQRCodeActivity::class.java), ScanQRCodeActivity.SCAN_BARCODE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan is handled. The key can still be null when the STORE_KEY extra is
        // missing, and it is passed on unchanged.
        if (requestCode == ScanQRCodeActivity.SCAN_BARCODE_REQUEST && resultCode == ScanQRCodeActivity.SCAN_BARCODE_RESULT_OK) {
            var urlKey = data?.getStringExtra(ScanQRCodeActivity.STORE_KEY)
            signInPresenter.handleQR(urlKey)
        }
    }

    /**
     * The sign-up button stays enabled during loading; only sign-in and offline mode are locked.
     */
    override fun setLoading(isLoading: Boolean) {
        findViewById<Button>(R.id.signInButton).isEnabled = !isLoading
        findViewById<FrameLayout>(R.id.offlineModeButton).isEnabled = !isLoading
        findViewById<AVLoadingIndicatorView>(R.id.signInProgressBar).visibility =
            if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * setText fires the key watcher while it is attached, which calls dataCorrected again. Equal
     * text is skipped, and after a change the cursor moves to the end.
     */
    override fun setStoreKey(text: String) {
        if (findViewById<EditText>(R.id.urlRequestEditText).text.toString() != text) {
            findViewById<EditText>(R.id.urlRequestEditText).setText(text)
            findViewById<EditText>(R.id.urlRequestEditText).setSelection(text.length)
        }
    }

    override fun setErrorMessage(errorMessage: String) {
        findViewById<TextView>(R.id.signInErrorMessage).setText(errorMessage)
    }

    override fun setKeyFieldEmptyError() {
        findViewById<EditText>(R.id.urlRequestEditText).error = getString(R.string.sign_in_key_empty)
    }

    /**
     * Intentionally left empty: a missing storage place shows no error on this screen.
     */
    override fun setStoragePlaceEmptyError() {}

    /**
     * true shows the current error text in a Snackbar and hides the progress indicator without
     * making the TextView visible; false only hides the TextView.
     */
    override fun showErrorMessage(isShowError: Boolean) {
        if (isShowError) {
            Snackbar.make(
                findViewById(android.R.id.content),
                findViewById<TextView>(R.id.signInErrorMessage).text,
                Snackbar.LENGTH_LONG
            ).show()
            findViewById<AVLoadingIndicatorView>(R.id.signInProgressBar).visibility =
                View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.signInErrorMessage).visibility = View.GONE
        }
    }

    override fun showNetworkErrorMessage() {
        Snackbar.make(
            findViewById(android.R.id.content),
            getString(R.string.loading_network_error),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task, so pressing back from the menu cannot
     * return to sign-in.
     */
    override fun startMenuScreen() {
        val menuIntent = Intent(this, MenuActivity::class.java)
        menuIntent.putExtra("need_start_receipt_screen", true)
        menuIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(menuIntent)
    }

    override fun startDebugScreen() {
        val intent = Intent(this, DebugActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Returns the presenter chosen in attachPresenter.
     */
    override fun getPresenter(): IPresenter<out IView> {
        return signInPresenter
    }

}
