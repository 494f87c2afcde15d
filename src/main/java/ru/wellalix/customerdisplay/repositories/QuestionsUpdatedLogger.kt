/*
 * Consumer that ignores the question list, which may be null, and writes one debug line under the
 * "Template" tag.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.model.pojo.Question

internal object QuestionsUpdatedLogger: Consumer<List<Question>>{
    override fun accept(t: List<Question>?) {
        Log.d("Template", "questionnaires is updated")
    }
}
