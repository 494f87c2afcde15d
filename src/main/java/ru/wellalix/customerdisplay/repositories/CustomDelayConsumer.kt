/*
 * Consumer that ignores the ad it receives and calls CustomDelay.delay with ten seconds each time
 * an ad passes through.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.ui.debug.CustomDelay

internal object CustomDelayConsumer: Consumer<AdFile> {
    @Throws(InterruptedException::class)
    override fun accept(t: AdFile) {
        CustomDelay.delay(10, TimeUnit.SECONDS)
    }
}
