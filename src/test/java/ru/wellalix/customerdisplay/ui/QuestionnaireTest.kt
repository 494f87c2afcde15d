/*
 * Signs in, then waits until questionnaire 7 with its two questions is stored. It feeds decoded
 * driver commands to a DriverCommandInteractor: advanced mode first, then a receipt_opened event
 * whose subject_eval names a receipt and a seller. The first question is answered by tapping a
 * native answer row, the second by calling the WebView's Android JavaScript interface. Once the
 * questionnaire closes, the stats must show one total and one completed for id 7. A
 * receipt_checkthrough for receipt R-7 must then fill in the answer about that receipt and leave
 * the seller's answer as it was.
 */
package ru.wellalix.customerdisplay.ui

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.interactors.DriverCommandInteractor
import ru.wellalix.customerdisplay.model.entities.Command
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.reportsendservice.io
import ru.wellalix.customerdisplay.reportsendservice.signIn
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import java.io.File

/**
 * The events fetched at sign-in; a receipt event from the driver shows the questionnaire,
 * answered natively and through its HTML template; the answers, stats and checkthrough stored.
 */
@RunWith(RobolectricTestRunner::class)
class QuestionnaireTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }
    private val db = Database.roomDatabase

    @After
    fun stopServer() = server.stop()

    @Test
    fun aReceiptEventShowsTheQuestionnaireAndStoresItsAnswers() {
        host.signIn()
        // Two stored questions give the "1 из 2" counter the screen must show below.
        assertTrue(host.waitFor { io { db.getQuestionnaireDAO().getQuestionnaireById(7).blockingGet() }.size == 2 })
        // Commands as DriverService hands them on, decoded (its ports are DriverServiceTest's).
        val driver = DriverCommandInteractor()
        // Payloads travel as bytes; Kotlin's toByteArray encodes them as UTF-8.
        fun send(command: Command, data: String) = io { driver.processCommand(command, data.toByteArray()) }
        send(Command.SET_ADVANCED_MODE, "\u0001")
        // The payload is the event name, a '|' separator and a JSON body; subject_eval lists the
        // GUID and presentation of each object a question can evaluate.
        send(Command.EVENT_CHECK, """receipt_opened|{"header":"Чек 7","subject_eval":""" +
            """{"receipt":{"guid":"R-7","presentation":"Чек 7"},"seller":{"guid":"S-1","presentation":"Иванова"}}}""")
        val receipt = host.resumed() as ReceiptActivity
        assertTrue(host.waitFor { host.texts(receipt).containsAll(listOf("Вам понравилось обслуживание?", "1 из 2", "Да", "Нет")) })
        // Child 0 is the first answer row, stored below as answer 71-1.
        receipt.findViewById<RecyclerView>(R.id.answersList)!!.getChildAt(0).performClick()

        // The second question's template page answers through the JS bridge.
        val page = receipt.findViewById<WebView>(R.id.wvQuestionnaire)!!
        // The template page is loaded from the 72_ folder, matching question 72 in the expected
        // report.
        assertTrue(host.waitFor { page.isShown && shadowOf(page).lastLoadedUrl.orEmpty().endsWith("/72_1700000000000/index.html") })
        val bridge = shadowOf(page).getJavascriptInterface("Android")
        // The bridge is called through reflection since its class is known only at run time; the
        // argument "2" ends up as answer 72-2.
        bridge.javaClass.getMethod("processAnswerEvent", String::class.java).invoke(bridge, "2")
        assertTrue(host.waitFor { !receipt.findViewById<View>(R.id.questionnaireContainer)!!.isShown })
        // Each stats row is rendered as "id total completed".
        assertTrue(host.waitFor { io { db.statsDAO.allReports!!.blockingGet()!! }.map { "${it.id} ${it.total} ${it.completed}" } == listOf("7 1 1") })

        // The checkthrough's receipt goes to the answers about that receipt only.
        send(Command.EVENT_CHECK, """receipt_checkthrough|{"receipt_id":"R-7","receipt":"Хлеб 30.00"}""")
        // Flattens each report to its id and one line per answer, so the whole state compares in a
        // single equality.
        fun reports() = io { db.questionnaireReportDAO.allReports!!.blockingGet()!! }.map { report -> report!!.id to
            report.answers.map { "${it.questionId} ${it.answerId} ${it.evaluationObjectGUID} ${it.evaluationObjectPresentation}" } }
        // Question 71 is about the receipt, so its presentation becomes the checkthrough text;
        // question 72 keeps the seller from the opening event.
        assertTrue(host.waitFor { reports() == listOf(7 to listOf("71 71-1 R-7 Хлеб 30.00", "72 72-2 S-1 Иванова")) })
    }
}
