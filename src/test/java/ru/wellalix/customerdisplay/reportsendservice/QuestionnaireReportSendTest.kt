package ru.wellalix.customerdisplay.reportsendservice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** J14 reports: the receipt screen's QuestionnaireReportSendService posts the stored answers and stats, then clears them. */
@RunWith(RobolectricTestRunner::class)
class QuestionnaireReportSendTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun storedAnswersAndStatsReachTheServerAndAreCleared() {
        // Stored as the questionnaire playing code stores an answer.
        QuestionnaireReportRepository.startQuestionnaire(7)
        QuestionnaireReportRepository.updateAnswerReport(Question().apply { id = 71 }, "71-1")
        host.signIn()

        // The service looks only after 30 s without report changes.
        assertTrue((1..4).any { host.waitFor { server.stats.isNotEmpty() } })
        assertEquals("71-1", server.questionnaireReports.single()["answers"][0]["id"].asText())
        assertEquals(7, server.stats.single()["id"].asInt())
        assertEquals(1, server.stats.single()["total"].asInt())
        assertTrue(host.waitFor {
            io { Database.roomDatabase.statsDAO.statsReportList.blockingFirst() + Database.roomDatabase.questionnaireReportDAO.questionnaireReportList.blockingFirst() }.isEmpty()
        })
    }
}
