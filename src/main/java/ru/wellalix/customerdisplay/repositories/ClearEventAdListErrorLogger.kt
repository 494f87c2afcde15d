/*
 * Error consumer whose only action is forwarding the throwable to logException, tagged with
 * AdRepository.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.logException

internal object ClearEventAdListErrorLogger: Consumer<Throwable> {
    override fun accept(t: Throwable) = logException(AdRepository, t)
}
