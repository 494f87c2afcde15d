/*
 * Shows the sign-up web page in a WebView with JavaScript enabled and closes the screen on a timer
 * once the page navigates elsewhere. The timer is kept in a composite disposable, which also shows
 * whether the timer has already started. The activity clears that disposable when it is destroyed.
 */
package ru.wellalix.customerdisplay.ui.signin

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.R

class SignUpActivity : AppCompatActivity() {
    internal val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        findViewById<WebView>(R.id.webView).settings.apply {
            javaScriptEnabled = true
        }

        findViewById<WebView>(R.id.webView).loadUrl(URL)
        findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient() {
            // After the first navigation away from the sign-up page, close the screen in five seconds
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                // Only the first navigation starts the timer, and later ones neither restart nor
                // extend it: navigations at 0 s and 3 s still close the screen at 5 s.
                if (compositeDisposable.size() == 0) {
                    Observable
                            .timer(5, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{
                                // Runs on the main thread and leaves the screen the same way a
                                // back press does.
                                onBackPressed()
                            }
                            .addTo(compositeDisposable)
                    }
                return false // Use default behavior
            }
        }
    }

    override fun onDestroy() {
        // Cancels a pending timer so onBackPressed is not called after the activity is gone.
        compositeDisposable.clear()
        super.onDestroy()
    }

    // android-all marks Activity.findViewById nullable; this keeps its plain Java result for the
    // lookups above.
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T

    companion object {
        const val URL = "https://ads.vendor.example/api/hs/customer_display/signup"
    }
}
