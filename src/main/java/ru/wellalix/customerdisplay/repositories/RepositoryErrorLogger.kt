/*
 * Error consumer that forwards each throwable to logException with AdRepository as source.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.logException

internal object RepositoryErrorLogger: Consumer<Throwable>{
    override fun accept(t: Throwable) = logException(AdRepository, t)
}
