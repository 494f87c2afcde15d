/*
 * Action whose run does nothing at all when invoked.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Action

internal object NoOpAction: Action{
    override fun run() {
    }
}
