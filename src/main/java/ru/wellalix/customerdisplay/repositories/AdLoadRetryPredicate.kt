package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Predicate
import ru.wellalix.customerdisplay.logException

/**
 * Обработчик ошибки загрузки рекламы. Подумать насчёт уведомления об ошибке
 */
internal object AdLoadRetryPredicate: Predicate<Throwable> {
    override fun test(t: Throwable): Boolean {
        AdRepository.logException(t)
        // Blocks this thread 30 seconds, then always retries, without limit.
        Thread.sleep(AdRepository.ERROR_DELAY_TIME)
        return true
    }
}
