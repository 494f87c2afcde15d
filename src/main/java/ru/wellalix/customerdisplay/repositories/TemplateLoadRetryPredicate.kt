/*
 * A retry predicate for template loads: it logs each error, blocks the calling thread for
 * AdRepository.ERROR_DELAY_TIME and returns true every time.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.logException

/**
 * Обработчик ошибки загрузки шаблона
 */
internal object TemplateLoadRetryPredicate: Predicate<Throwable> {
    override fun test(t: Throwable): Boolean {
        AdRepository.logException(t)
        Thread.sleep(AdRepository.ERROR_DELAY_TIME)
        return true
    }
}
