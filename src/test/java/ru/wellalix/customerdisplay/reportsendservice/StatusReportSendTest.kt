package ru.wellalix.customerdisplay.reportsendservice

import android.content.Intent
import com.jakewharton.rxrelay2.BehaviorRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.utcTimeInMillis
import java.util.concurrent.TimeUnit

/** The StatusDeviceReportSendService that boot starts posts status 1 once 119 minutes passed without a successful request. */
@RunWith(RobolectricTestRunner::class)
class StatusReportSendTest {

    private val server = StubServer(shopsOnly()).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    private fun boot() {
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        host.follow()
    }

    @Test
    fun bootSendsStatusOneWhenDueAndNotBefore() {
        host.signIn()
        host.run(1000)
        // The sign-in's requests just reset the timer.
        boot()
        host.run(1000)
        assertEquals(listOf<Int>(), server.getStatuses(DEVICE_ID))

        // 119 minutes pass (the app's clock is the system's, so its last-sent time is moved back instead).
        @Suppress("UNCHECKED_CAST")
        val lastSent = SendDeviceStatusReportInteractor::class.java.getDeclaredField("deviceStatusReportLastSentTime")
            .apply { isAccessible = true }.get(null) as BehaviorRelay<Long>
        lastSent.accept(utcTimeInMillis - TimeUnit.MINUTES.toMillis(119))
        // The system restarts the service, as at the next boot.
        host.services.remove(StatusDeviceReportSendService::class.java.name)!!.destroy()
        boot()
        assertTrue(host.waitFor { server.getStatuses(DEVICE_ID) == listOf(1) })
    }
}
