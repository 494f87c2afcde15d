package ru.wellalix.customerdisplay.repositories

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.entities.Content
import ru.wellalix.customerdisplay.model.entities.Event
import ru.wellalix.customerdisplay.model.entities.ItemFilter
import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.EvaluationObject
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.room.Database

/** The rules of events: which event a receipt line fires, one event at a time, and answer entries. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {

    private val host = Host()
    private val db = Database.roomDatabase

    /** A stored event showing questionnaire [id] (one question) for [duration] seconds. */
    private fun store(name: String, id: Int, type: String = "", prefix: String = "", range: IntRange = 0..0, duration: Int = 600) = ioRead {
        db.getEventsDao().insert(Event(name, Content(id, "questionnaire", "q$id", 0, duration), ItemFilter().apply {
            objectType = type; codePrefix = prefix; lowerRangeLimit = range.first; upperRangeLimit = range.last }))
        db.getQuestionnaireDAO().insert(Question().apply { this.id = 1; idQuestionnaire = id })
    }

    @Test
    fun receiptEventsFireTheirEventsOneAtATime() {
        val shown = mutableListOf<Int>()
        EventsRepository.subscribeQuestionnaire().subscribe { shown.add(it.first().idQuestionnaire) }
        store("receipt_modified", 3)
        store("receipt_modified", 1, "item", "AB", 100..200)
        store("receipt_modified", 2, "group_item", "", 10..20)
        store("receipt_modified", 4, "item", "9", 0..10)
        store("receipt_modified", 5, "item", "95", 0..5)
        // Stripping "A" from "AB150" leaves letters: that event doesn't match, the others still do.
        store("receipt_modified", 8, "item", "A", 0..10)
        fun fire(action: String, item: String, group: String): Int {
            EventsRepository.resetEvents()
            val before = shown.size
            EventsRepository.searchEvent("receipt_modified", CheckLine(action, 1, itemCode = item, itemTypeCode = group))
            assertTrue(host.waitFor { shown.size > before })
            return shown.last()
        }
        assertEquals(1, fire("added", "AB150", "15"))
        assertEquals(2, fire("added", "AB250", "15"))
        // Event 4's prefix is not stripped from the code that event 5 checks.
        assertEquals(5, fire("added", "950", "0"))
        assertEquals(3, fire("added", "1", "99"))
        assertEquals(3, fire("modified", "AB150", "15"))

        // The second event waits in the queue until the first questionnaire is completed.
        store("receipt_opened", 6, duration = 3)
        store("receipt_closed", 7, duration = 6)
        EventsRepository.resetEvents()
        EventsRepository.searchEvent("receipt_opened", EvaluationObject())
        assertTrue(host.waitFor { shown.last() == 6 })
        EventsRepository.searchEvent("receipt_closed", EvaluationObject())
        assertTrue(host.waitFor { EventsRepository.queueEventSubject.value!!.size == 1 })
        EventsRepository.completeQuestionnaire()
        assertTrue(host.waitFor { shown.last() == 7 })
        // The first questionnaire's timer ends without closing the second one.
        host.run(3500)
        assertTrue(EventsRepository.subscribeQuestionnaireAvailability().blockingFirst())
        // Its duration over, the questionnaire closes.
        assertTrue(host.waitFor { !EventsRepository.subscribeQuestionnaireAvailability().blockingFirst() })
    }

    @Test
    fun anAnswerIsKeptOncePerQuestionAndAnswer() {
        QuestionnaireReportRepository.startQuestionnaire(7)
        fun stored() = ioRead { db.questionnaireReportDAO.allReports!!.blockingGet()!! }.map { it!!.answertime to it.answers.map { a -> "${it.id} ${a.answerId}" } }
        fun answer(question: Int, answer: String, expected: List<String>) {
            val before = stored().singleOrNull()?.first ?: 0L
            QuestionnaireReportRepository.updateAnswerReport(Question().apply { id = question }, answer)
            // Each answer rewrites the one report with a new answer time.
            assertTrue(host.waitFor { stored().let { it.size == 1 && it[0].first > before && it[0].second == expected.map { "7 $it" } } })
        }
        answer(71, "71-1", listOf("71-1"))
        answer(71, "71-1", listOf("71-1"))
        answer(71, "71-2", listOf("71-1", "71-2"))
        answer(72, "72-1", listOf("71-1", "71-2", "72-1"))
    }
}
