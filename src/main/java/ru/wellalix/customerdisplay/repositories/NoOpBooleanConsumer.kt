/*
 * Consumer of nullable Boolean values that discards every value it receives.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

internal object NoOpBooleanConsumer: Consumer<Boolean>{
    override fun accept(t: Boolean?) {
    }
}
