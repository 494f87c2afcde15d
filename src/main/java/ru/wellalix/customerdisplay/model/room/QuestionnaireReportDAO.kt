/*
 * Reads questionnaire reports either once or as a Flowable that re-emits on each table change, and
 * can clear them all.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.QuestionnaireReport

@Dao
interface QuestionnaireReportDAO : BaseDAO<QuestionnaireReport> {
    /**
     * Gives the same rows as questionnaireReportList, but emitted once.
     */
    @get:Query("SELECT * FROM QuestionnaireReport")
    val allReports: Single<List<QuestionnaireReport?>?>?

    @Query("SELECT * FROM QuestionnaireReport WHERE id = :id")
    fun getQuestionnaireReport(id: Int): Single<QuestionnaireReport?>

    @get:Query("SELECT * FROM QuestionnaireReport")
    val questionnaireReportList: Flowable<List<QuestionnaireReport>>

    /**
     * Empties the table, after which questionnaireReportList emits an empty list.
     */
    @Query("DELETE FROM QuestionnaireReport")
    fun clear()
}
