/*
 * Error consumer that hands each throwable to logException, tagged with AdRepository, and does
 * nothing else.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.logException

internal object ClearAdDataErrorLogger: Consumer<Throwable>{
    override fun accept(t: Throwable) {
        logException(AdRepository, t)
    }
}
