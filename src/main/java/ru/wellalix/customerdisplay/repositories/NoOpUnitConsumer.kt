/*
 * Consumer of Unit that ignores each value and has no side effects.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

internal object NoOpUnitConsumer: Consumer<Unit>{
    override fun accept(t: Unit) {
    }
}
