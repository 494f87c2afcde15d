/*
 * Opens the debug screen straight from the launcher, with no sign-in, and checks its preview form.
 * Bad URL and duration inputs set field errors, while a good input downloads the file and shows it
 * on the receipt screen. The test then uses the receipt screen's repeat and reload buttons and
 * checks that going back removes the preview folder. A broken archive must leave the ad list
 * empty. DeviceMemory replaces the activity manager's memory call, so the debug screen's memory
 * monitor gets data.
 */
package ru.wellalix.customerdisplay.ui

import android.app.ActivityManager
import android.os.Debug
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.repositories.lastUrl
import ru.wellalix.customerdisplay.repositories.stubData
import ru.wellalix.customerdisplay.repositories.waitLong
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.debug.DebugActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import java.io.File

/** A device answers the debug screen's memory monitor; Robolectric's activity manager gives null. */
@Implements(ActivityManager::class)
class DeviceMemory : ShadowActivityManager() {
    /**
     * Gives one blank MemoryInfo per pid asked about.
     */
    @Implementation
    fun getProcessMemoryInfo(pids: IntArray) = Array(pids.size) { Debug.MemoryInfo() }
}

/** The offline debug screen previews an ad file from a URL on the receipt screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMemory::class])
class DebugPreviewTest {

    /**
     * A private copy of the stub data, since the test writes files into it. It is deleted after
     * the test.
     */
    private val data = stubData()
    private val server = StubServer(data).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
    }

    @Test
    fun showsTheFileFromTheUrlRepeatsReloadsAndCleansUp() {
        host.launch()
        host.follow()
        repeat(5) { host.resumed()!!.findViewById<View>(R.id.imageLogo)!!.performClick() }
        host.follow()
        val debug = host.resumed() as DebugActivity
        val url = debug.findViewById<EditText>(R.id.urlRequestEditText)
        val duration = debug.findViewById<EditText>(R.id.durationEditText)
        fun show(u: String, d: String) {
            url.setText(u)
            duration.setText(d)
            debug.findViewById<View>(R.id.showButton).performClick()
        }
        show("not an address", "60")
        assertEquals(debug.getString(R.string.wrong_url), url.error)
        // A file whose URL path has two segments.
        File(data, "debug/sample-ad.html").copyTo(File(data, "debug/preview/sample-ad.html"))
        val fileUrl = server.getDebugFileUrl("preview/sample-ad.html")
        show(fileUrl, " ")
        assertEquals(debug.getString(R.string.null_duration), duration.error)
        for (bad in listOf("ten", "0")) {
            // Cleared before each try, so the assertion sees the error this input set and not the
            // one left from before.
            duration.error = null
            show(fileUrl, bad)
            assertEquals(debug.getString(R.string.wrong_number), duration.error)
        }

        show(fileUrl, "60")
        host.follow()
        val receipt = host.resumed() as ReceiptActivity
        val web = receipt.findViewById<WebView>(R.id.wvAdvert)
        // The preview is stored under the ad folder as 0_0 and loaded as a file URL.
        val shown = "file:///" + File(AdRepository.AD_FOLDER, "0_0/sample-ad.html").absolutePath
        assertTrue(host.waitLong { web.lastUrl() == shown })

        // Repeat shows the file again at once, not after its 60 s.
        web.loadUrl("about:blank")
        receipt.findViewById<View>(R.id.nextAdButton).performClick()
        // waitFor, not waitLong: the file must come back within the short wait, well before its 60
        // s end.
        assertTrue(host.waitFor { web.lastUrl() == shown })

        web.loadUrl("about:blank")
        receipt.findViewById<View>(R.id.reloadFileButton).performClick()
        assertTrue(host.waitLong { web.lastUrl() == shown })
        // The progress bar is hidden again once the reloaded file is shown.
        assertEquals(View.INVISIBLE, receipt.findViewById<View>(R.id.loadProgressBar).visibility)

        receipt.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is DebugActivity })
        // Leaving the receipt screen deletes the preview's 0_0 folder.
        assertTrue(host.waitFor { !File(AdRepository.AD_FOLDER, "0_0").exists() })

        // An archive that can't be unpacked puts nothing up to be shown.
        File(data, "debug/broken.zip").writeText("not a zip archive ".repeat(4))
        show(server.getDebugFileUrl("broken.zip"), "60")
        host.follow()
        assertTrue(host.waitFor { server.requests.any { it.startsWith("GET broken.zip") } })
        // One more second after the request lets the failed unpacking finish before the list is
        // read.
        host.run(1000)
        assertEquals(listOf<AdFile>(), AdRepository.adsFiles.value)
    }
}
