/*
 * An error consumer that drops every throwable without logging or rethrowing it.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

internal object TemplateFileErrorIgnorer: Consumer<Throwable> {
    override fun accept(e: Throwable) { }
}
