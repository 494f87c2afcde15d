package ru.wellalix.customerdisplay.reportsendservice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** Ad reports: the receipt screen's AdReportSendService posts the stored ad reports and clears them. */
@RunWith(RobolectricTestRunner::class)
class AdReportSendTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun storedAdReportsReachTheServerAndAreCleared() {
        // Stored as the ad playing code stores them, before the receipt screen starts the sending.
        AdReportRepository.upsertAdReport(fileId = 9001, duration = 15, increaseAmount = true, contentType = "html")
        host.signIn()

        assertTrue(host.waitFor { server.adReports.any { it["file_id"].asLong() == 9001L } })
        val sent = server.adReports.first { it["file_id"].asLong() == 9001L }
        assertEquals(1, sent["display_amount"].asInt())
        assertEquals(15L, sent["display_overall_duration"].asLong())
        assertTrue(host.waitFor { io { Database.roomDatabase.adReportDAO.adReportList.blockingFirst() }.none { it.fileId == 9001L } })
    }
}
