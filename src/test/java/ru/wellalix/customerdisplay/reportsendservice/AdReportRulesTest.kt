package ru.wellalix.customerdisplay.reportsendservice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** The rules that ad report sending rests on: kept until the server takes them, nothing while locked or before the hour. */
@RunWith(RobolectricTestRunner::class)
class AdReportRulesTest {

    // A shop with no ads, so that no ad plays and reports only what the test stores.
    private val server = StubServer(shopsOnly()).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    private fun report(fileId: Long) = AdReportRepository.upsertAdReport(fileId, 10, true, "html")
    private fun stored() = io { Database.roomDatabase.adReportDAO.adReportList.blockingFirst() }.map { it.fileId }
    private fun sent() = server.adReports.map { it["file_id"].asLong() }.filter { it > 9000 }

    @Test
    fun keepsWhatTheServerDidNotTakeAndSendsNothingWhileLockedOrBeforeTheHour() {
        host.signIn()
        // The server is down: the send fails and the report is kept.
        val port = server.port
        server.stop()
        report(9001)
        assertTrue(host.waitFor { ShadowLog.getLogsForTag("SendAdReportInteractor").isNotEmpty() })
        assertTrue(9001L in stored())

        // Locked (as turn_off locks it): nothing is sent.
        server.start(port)
        io { SettingsRepository.disableDevice() }
        report(9002)
        assertTrue(host.waitFor { 9002L in stored() })
        host.run(1000)
        assertEquals(listOf<Long>(), sent())

        // Unlocked: both are sent and cleared; a new one waits for the hour.
        io { SettingsRepository.enableDevice() }
        assertTrue(host.waitFor { sent().sorted() == listOf(9001L, 9002L) })
        assertTrue(host.waitFor { stored().none { it > 9000 } })
        report(9003)
        assertTrue(host.waitFor { 9003L in stored() })
        host.run(1000)
        assertEquals(listOf(9001L, 9002L), sent().sorted())
    }
}
