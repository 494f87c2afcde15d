/*
 * Checks under Robolectric what the app starts on the boot broadcast and on the restart broadcast.
 * Boot must start DriverService and the three report-sending services, and must ask USB permission
 * only for the mass-storage device. The restart broadcast must start DriverService alone. A shadow
 * of UsbManager stands in for the real one and records each permission request's device name in
 * the shared asked list.
 */
package ru.wellalix.customerdisplay.driverservice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.reportsendservice.AdReportSendService
import ru.wellalix.customerdisplay.reportsendservice.QuestionnaireReportSendService
import ru.wellalix.customerdisplay.reportsendservice.StatusDeviceReportSendService

/** What the system starts at boot, and on the driver's restart request. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BootTest.UsbManagerAsked::class])
class BootTest {

    /** The USB manager is the host's: it records the permission requests. */
    @Implements(UsbManager::class)
    class UsbManagerAsked : ShadowUsbManager() {
        /**
         * Records the device name instead of passing the request on, so the test can see which
         * devices the app asked for.
         */
        @Implementation
        protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
            asked.add(device.deviceName)
        }
    }

    /**
     * Read in both helpers and in the test; its shadow holds the queue of services the app
     * started.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The services the app asked the system to start since the last call (not followed: no ports). */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toSet()

    /**
     * Only the name and the device class are used by the checks below; the other builder arguments
     * are fixed.
     */
    private fun device(name: String, deviceClass: Int) =
        UsbDevice.Builder(name, 1, 2, deviceClass, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "" })

    @Test
    fun bootStartsDriverAndReportServicesAndAsksUsbPermissionForStorage() {
        val host = Host()
        val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        // One mass-storage device and one HID device, so the permission check shows that the app
        // picks devices by class.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_MASS_STORAGE), false)
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), false)

        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(setOf(DriverService::class.java.name, StatusDeviceReportSendService::class.java.name,
            AdReportSendService::class.java.name, QuestionnaireReportSendService::class.java.name), started())
        assertEquals(listOf("/dev/bus/usb/001/002"), asked)

        // The earlier started() call drained the queue, so this check sees only what the restart
        // broadcast started.
        host.broadcast(BootCompletedBroadcastReceiver.ACTION_RESTART_DRIVER_SERVICE)
        assertEquals(setOf(DriverService::class.java.name), started())
    }

    companion object {
        /**
         * Lives in the companion because Robolectric creates the shadow instance, and the test has
         * no reference to it.
         */
        val asked = mutableListOf<String>()
    }
}
