/*
 * Stores questions as rows grouped by parent_id, so one questionnaire is the set of rows sharing
 * that value.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.pojo.Question

@Dao
interface QuestionnaireDAO : BaseDAO<Question> {
    @Query("SELECT * FROM question")
    fun getQuestionnaires(): Flowable<List<Question>>

    /**
     * An unknown id gives an empty list.
     */
    @Query("SELECT * FROM question WHERE parent_id = :id")
    fun getQuestionnaireById(id: Int): Single<List<Question>>

    /**
     * Deletes every question of that questionnaire.
     */
    @Query("DELETE FROM question WHERE parent_id = :id")
    fun deleteQuestionnaireById(id: Int)

    @Query("DELETE FROM question")
    fun clear()

    /**
     * Inserts the whole list in one call.
     */
    @Insert
    fun insertAll(questionList: List<Question>)

}
