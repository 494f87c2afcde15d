/*
 * Maps a question to the Boolean Single returned by AdRepository.getTemplate, adding no logic of
 * its own.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Single
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.pojo.Question

internal object TemplateLookup: Function<Question, Single<Boolean>> {
    override fun apply(t: Question): Single<Boolean> {
        return AdRepository.getTemplate(t)
    }
}
