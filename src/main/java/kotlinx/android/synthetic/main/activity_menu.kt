/*
 * Gives any Activity typed properties for the menu screen's views. Each read calls findViewById
 * with the view's R.id again, and nothing is cached. When the current content view has no view
 * with that id, the !! throws a NullPointerException, so these properties work only after
 * setContentView has installed a layout that holds those ids.
 */
package kotlinx.android.synthetic.main.activity_menu

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import ru.wellalix.customerdisplay.R

val Activity.tvMenuAndroidId: TextView get() = findViewById(R.id.tvMenuAndroidId)!!
val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)!!
val Activity.tvStoreName: TextView get() = findViewById(R.id.tvStoreName)!!
val Activity.storeDataContainer: LinearLayout get() = findViewById(R.id.storeDataContainer)!!
val Activity.etMenuStoreKey: EditText get() = findViewById(R.id.etMenuStoreKey)!!
val Activity.qrCode: ImageView get() = findViewById(R.id.qrCode)!!
val Activity.imageLogo: ImageView get() = findViewById(R.id.imageLogo)!!
val Activity.btnChangeStore: Button get() = findViewById(R.id.btnChangeStore)!!
val Activity.resetSettings: Button get() = findViewById(R.id.resetSettings)!!
val Activity.btnStartWork: Button get() = findViewById(R.id.btnStartWork)!!
val Activity.btnSettings: Button get() = findViewById(R.id.btnSettings)!!
val Activity.btnReceiptSettings: Button get() = findViewById(R.id.btnReceiptSettings)!!
val Activity.btnChangeBackground: Button get() = findViewById(R.id.btnChangeBackground)!!
val Activity.btnAllowLockScreen: Button get() = findViewById(R.id.btnAllowLockScreen)!!
/**
 * The types here are the framework widgets, so the view inflated under each id must be that class
 * or a subclass, or the read fails with a ClassCastException.
 */
val Activity.swReceiptFullScreen: Switch get() = findViewById(R.id.swReceiptFullScreen)!!
val Activity.spinner_storage: Spinner get() = findViewById(R.id.spinner_storage)!!
