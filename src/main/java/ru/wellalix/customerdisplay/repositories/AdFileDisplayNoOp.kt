package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Action

/**
 * No-op компонент инкрентирования счетчика показов рекламы
 */
internal object AdFileDisplayNoOp: Action {
    /**
     * Nothing to do on completion; the work happens in the subscription.
     */
    override fun run() { }
}
