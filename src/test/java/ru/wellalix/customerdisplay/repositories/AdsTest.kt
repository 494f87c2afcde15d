package ru.wellalix.customerdisplay.repositories

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.entities.AdReport
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File
import java.nio.file.Files
import java.util.Calendar

/** Signs in with [key] on the launcher's sign-in screen, as a user does; returns the receipt screen. */
internal fun Host.signIn(key: String): ReceiptActivity {
    launch()
    follow()
    val signIn = resumed() as SignInActivity
    signIn.findViewById<EditText>(R.id.urlRequestEditText).setText(key)
    signIn.findViewById<View>(R.id.signInButton).performClick()
    assertTrue(waitFor { resumed() is ReceiptActivity })
    return resumed() as ReceiptActivity
}

/** [Host.waitFor] for up to 30 s: the ad loop idles 10 s while it has nothing to play. */
internal fun Host.waitLong(condition: () -> Boolean) = waitFor(condition) || waitFor(condition) || waitFor(condition)

/** A copy of the stub server's data that a test may change. */
internal fun stubData(): File = Files.createTempDirectory("stub").toFile().also { File("stubs/server/data").copyRecursively(it, true) }

/** The stub's shop works 00:00-23:59: from 23:58 a test can't see ads play. */
internal fun beforeClosing() = assumeTrue(Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) } < 23 * 60 + 58)

internal fun <T> ioRead(read: () -> T): T = Single.fromCallable(read).subscribeOn(Schedulers.io()).blockingGet()

internal fun WebView.lastUrl(): String? = shadowOf(this).lastLoadedUrl

/** The shop's ads are downloaded, stored and played on the receipt screen, with ad reports. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val data = stubData()
    private val server = StubServer(data).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
    }

    @Test
    fun adsAreDownloadedStoredPlayedCountedAndReplacedByANewVersion() {
        beforeClosing()
        val ads = File(data, "ads.json")
        // A 3 s ad with more shows than the day can hold plays with no pauses between its shows.
        ads.writeText(ads.readText().replace("\"duration\": 15", "\"duration\": 3").replace(": 100,", ": 100000,"))
        // The stub zips files in subfolders with no entries for the folders.
        File(data, "ads/101/img/dot.txt").apply { parentFile!!.mkdirs(); writeText("dot") }
        AdReportRepository.adReportLastSentTime.accept(getUtcTimeInMillis())
        val web = host.signIn("A1B2C3D4E5F6").findViewById<WebView>(R.id.wvAdvert)

        val html = File(AdRepository.AD_FOLDER, "101_1700000000000/index.html")
        assertTrue(host.waitLong { web.lastUrl() == "file:///${html.absolutePath}" })
        assertTrue(ioRead { AdRepository.getAdFileById(101) }!!.isInAdsList)
        assertTrue(File(html.parentFile, "img/dot.txt").isFile)
        // While it plays its report row is upserted; the end of each show counts it for the day,
        // with its 3 s in milliseconds (the hourly send has just run, so the row stays here).
        var report: AdReport? = null
        assertTrue(host.waitLong { ioRead { Database.roomDatabase.adReportDAO.adReportList.blockingFirst() }.firstOrNull { it.fileId == 101L && it.displayAmount == 2 }.also { report = it } != null })
        assertEquals(6000L, report!!.displayOverallDuration)
        assertTrue(host.waitLong { ioRead { AdRepository.getAdFileById(101) }!!.localBroadcasts >= 1 })

        ads.writeText(ads.readText().replace("1700000000000", "1700000000001"))
        AdRepository.refreshAdData()
        assertTrue(host.waitLong { File(AdRepository.AD_FOLDER, "101_1700000000001/index.html").isFile && !html.exists() })
    }

    @Test
    fun anAcceptedBatchDeletesOnlyTheReportsItSent() {
        val dao = Database.roomDatabase.adReportDAO
        fun stored() = ioRead { dao.adReportList.blockingFirst() }.map { it.fileId }.filter { it > 9000 }
        AdReportRepository.upsertAdReport(9001, 10, false, "html")
        assertTrue(host.waitFor { stored() == listOf(9001L) })
        val batch = ioRead { dao.adReportList.blockingFirst() }.filter { it.fileId == 9001L }
        // Another ad's show is stored while the batch is on its way.
        AdReportRepository.upsertAdReport(9002, 10, false, "html")
        assertTrue(host.waitFor { 9002L in stored() })
        assertTrue(ioRead { AdReportRepository.sendAdReports(batch).blockingGet() })
        assertEquals(listOf(9002L), stored())
    }
}
