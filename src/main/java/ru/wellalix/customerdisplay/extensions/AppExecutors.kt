/*
 * Runs submitted tasks one at a time, in order, on one shared background thread.
 */
package ru.wellalix.customerdisplay.extensions

import java.util.concurrent.Executors

private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

fun runOnIoThread(f: () -> Unit) {
    IO_EXECUTOR.execute(f)
}
