package ru.wellalix.customerdisplay.ui.debug

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Прерываемая задержка: delay блокирует поток, пока не пройдёт время или пока не будет вызван
 * callNext. callNext без ожидающих потоков ничего не делает.
 */
object CustomDelay {
    private val lock = ReentrantLock()
    private val next = lock.newCondition()
    private var calls = 0L

    @Throws(InterruptedException::class)
    fun delay(time: Long, unit: TimeUnit) {
        lock.withLock {
            val call = calls
            var nanos = unit.toNanos(time)
            while (call == calls && nanos > 0) {
                nanos = next.awaitNanos(nanos)
            }
        }
    }

    fun callNext() {
        lock.withLock {
            calls++
            next.signalAll()
        }
    }
}
