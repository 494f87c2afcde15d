package ru.wellalix.customerdisplay.reportsendservice

import android.widget.Button
import android.widget.EditText
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertTrue
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File
import kotlin.io.path.createTempDirectory

/** A shop key that the stub server's data holds. */
const val SHOP_KEY = "A1B2C3D4E5F6"

/** Signs in online as a user does (launcher, key typed, sign in) up to the receipt screen it opens. */
fun Host.signIn() {
    launch()
    follow()
    val signIn = resumed() as SignInActivity
    signIn.findViewById<EditText>(R.id.urlRequestEditText).setText(SHOP_KEY)
    signIn.findViewById<Button>(R.id.signInButton).performClick()
    assertTrue(waitFor { resumed() is ReceiptActivity })
}

/** A stub server data folder with the shops only: no ads, events or questionnaires. */
fun shopsOnly(): File = createTempDirectory().toFile().also { File("stubs/server/data/shops.json").copyTo(File(it, "shops.json")) }

/** Runs [block] off the main thread, where the app's own callers run it (Room refuses the main thread). */
fun <T : Any> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()
