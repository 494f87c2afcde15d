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
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** Questionnaire reports: the receipt screen's QuestionnaireReportSendService posts the stored answers and stats, then clears them. */
@RunWith(RobolectricTestRunner::class)
class QuestionnaireReportSendTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun storedAnswersAndStatsReachTheServerAndAreCleared() {
        host.signIn()
        // Locked by the server after the start (as turn_off locks it): nothing is sent.
        io { SettingsRepository.disableDevice() }
        // Stored as the questionnaire playing code stores an answer.
        QuestionnaireReportRepository.startQuestionnaire(7)
        QuestionnaireReportRepository.updateAnswerReport(Question().apply { id = 71 }, "71-1")

        // The service looks only after 30 s without report changes.
        assertTrue(host.waitFor { io { Database.roomDatabase.questionnaireReportDAO.allReports!!.blockingGet()!! }.isNotEmpty() })
        host.run(35_000)
        assertTrue(server.stats.isEmpty())
        io { SettingsRepository.enableDevice() }
        assertTrue(host.waitFor { server.stats.isNotEmpty() })
        assertEquals("71-1", server.questionnaireReports.single()["answers"][0]["id"].asText())
        assertEquals(7, server.stats.single()["id"].asInt())
        assertEquals(1, server.stats.single()["total"].asInt())
        assertTrue(host.waitFor {
            io { Database.roomDatabase.statsDAO.statsReportList.blockingFirst() + Database.roomDatabase.questionnaireReportDAO.questionnaireReportList.blockingFirst() }.isEmpty()
        })

        // An answer given while the earlier ones are being sent stays for the next send.
        fun stored() = io { Database.roomDatabase.questionnaireReportDAO.allReports!!.blockingGet()!!.filterNotNull() }
        QuestionnaireReportRepository.startQuestionnaire(8)
        QuestionnaireReportRepository.updateAnswerReport(Question().apply { id = 81 }, "81-1")
        assertTrue(host.waitFor { stored().size == 1 })
        val reports = stored()
        val stats = io { Database.roomDatabase.statsDAO.allReports!!.blockingGet()!! }
        QuestionnaireReportRepository.updateAnswerReport(Question().apply { id = 82 }, "82-1")
        assertTrue(host.waitFor { stored().singleOrNull()?.answers?.size == 2 })
        assertTrue(io { QuestionnaireReportRepository.sendQuestionnaireReports(reports, stats).blockingGet() })
        assertTrue(host.waitFor { io { Database.roomDatabase.statsDAO.allReports!!.blockingGet()!! }.isEmpty() })
        assertEquals(2, stored().single().answers.size)
    }
}
