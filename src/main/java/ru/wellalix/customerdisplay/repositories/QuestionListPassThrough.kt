/*
 * Identity mapping for question lists: returns the same list it receives, with no filtering.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.pojo.Question

internal object QuestionListPassThrough: Function<List<Question>, List<Question>>{
    override fun apply(t: List<Question>): List<Question> {
        return t
    }
}
