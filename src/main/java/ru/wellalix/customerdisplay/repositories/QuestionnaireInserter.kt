/*
 * Stores each question of a questionnaire ad in the Room database, linked to that ad, and returns
 * true once the loop finishes.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.room.Database

/**
 * Запись вопросов анкеты в БД
 */
internal class QuestionnaireInserter(private val adFile: AdFile): Function<List<Question>, Boolean> {
    override fun apply(questions: List<Question>): Boolean {
        for(question in questions) {
            // Links the question to its questionnaire through the ad's fileId, narrowed from Long
            // to Int.
            question.idQuestionnaire = adFile.fileId.toInt()
            Database.roomDatabase.getQuestionnaireDAO().insert(question)
        }
        // Also returns true for an empty list; an insert that throws makes the map step fail
        // instead.
        return true
    }
}
