/*
 * Each method builds a new Gson instance and turns a JSON string into a Content, an ItemFilter, or
 * a list of Answer or AnswerReport, or turns one of these back into a string. @JvmStatic makes
 * every method a static method that Java callers can use directly.
 */
package ru.wellalix.customerdisplay.model.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.wellalix.customerdisplay.model.entities.AnswerReport
import ru.wellalix.customerdisplay.model.entities.Content
import ru.wellalix.customerdisplay.model.entities.ItemFilter
import ru.wellalix.customerdisplay.model.pojo.Answer

object Converters {

    @JvmStatic
    fun fromContent(content: Content): String {
        return Gson().toJson(content)
    }

    @JvmStatic
    fun toContent(contentString: String): Content {
        return Gson().fromJson(contentString, Content::class.java)
    }

    @JvmStatic
    fun fromItemFilter(itemFilter: ItemFilter): String {
        return Gson().toJson(itemFilter)
    }

    @JvmStatic
    fun toItemFilter(itemFilter: String): ItemFilter {
        return Gson().fromJson(itemFilter, ItemFilter::class.java)
    }

    @JvmStatic
    fun fromAnswersList(answers: List<Answer>): String {
        return Gson().toJson(answers)
    }

    @JvmStatic
    fun toAnswersList(answers: String): List<Answer> {
        // The anonymous TypeToken subclass keeps the generic List<Answer> type. A plain class
        // literal cannot carry the element type, so Gson would build maps instead of Answer
        // objects.
        return Gson().fromJson(answers, object : TypeToken<List<Answer>>() {}.type)
    }

    @JvmStatic
    fun fromAnswersReportsList(answersReports: List<AnswerReport>): String {
        return Gson().toJson(answersReports)
    }

    @JvmStatic
    fun toAnswersReportsList(answersReports: String): List<AnswerReport> {
        return Gson().fromJson(answersReports, object : TypeToken<List<AnswerReport>>() {}.type)
    }
}
