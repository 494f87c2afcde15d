/*
 * Predicate that passes only questions whose isUseTemplate flag is true.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.model.pojo.Question

internal object UseTemplateFilter: Predicate<Question> {
    override fun test(t: Question): Boolean {
        return t.isUseTemplate
    }
}
