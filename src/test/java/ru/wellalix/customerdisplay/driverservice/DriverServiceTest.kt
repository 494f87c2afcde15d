package ru.wellalix.customerdisplay.driverservice

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.entities.Check
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Driver commands and the restart on a thread failure: the till's driver sends real bytes to the real
 * sockets of the DriverService that the receipt screen starts. The only test class that uses
 * ports 59900-59902 (other tests that reach the receipt screen start the service too).
 */
@RunWith(RobolectricTestRunner::class)
class DriverServiceTest {

    private val host = Host()
    private val ports = listOf(59902, 59901, 59900)
    private lateinit var receipt: ReceiptActivity

    private fun text(id: Int) = receipt.findViewById<TextView>(id)!!
    private fun shown(id: Int) = receipt.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** 59900: 0x02, command, 4-byte little-endian length, data. */
    private fun packet(command: Int, data: String, length: Int = data.toByteArray().size): ByteArray =
        byteArrayOf(2, command.toByte(), length.toByte(), (length shr 8).toByte(), (length shr 16).toByte(), (length shr 24).toByte()) +
            data.toByteArray()

    /** 59901: '[', digit count of the length, the length, command digit, data. */
    private fun evotor(command: Int, data: String): ByteArray {
        val length = data.toByteArray().size.toString()
        return "[${length.length}$length$command$data".toByteArray()
    }

    private fun send(bytes: ByteArray, port: Int = 59900): Int = Socket("127.0.0.1", port).use {
        it.soTimeout = 10_000
        it.getOutputStream().write(bytes)
        it.getInputStream().read()
    }

    /** Runs the looper until [condition] holds, for [seconds] at the most. */
    private fun waitLong(seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            host.run(50)
        }
    }

    /** Takes [port] for the test once no one holds it. */
    private fun take(port: Int): ServerSocket {
        var socket: ServerSocket? = null
        waitLong(300) { socket = runCatching { ServerSocket(port) }.getOrNull(); socket != null }
        return socket!!
    }

    /**
     * Whether a listening socket on [port] belongs to this JVM: other test JVMs that reach the
     * receipt screen start their own DriverService on the same fixed ports.
     */
    private fun ownsPort(port: Int): Boolean {
        val sockets = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it[1].endsWith(":%04X".format(port)) && it[3] == "0A" }.map { "socket:[${it[9]}]" }
        return File("/proc/self/fd").listFiles()!!.any { runCatching { Files.readSymbolicLink(it.toPath()).toString() in sockets }.getOrDefault(false) }
    }

    /**
     * Signs in offline (the app keeps its database across this class's tests: once signed in,
     * the menu goes on by itself): the receipt screen starts the service.
     */
    private fun openReceiptScreen() {
        host.launch()
        host.follow()
        (host.resumed() as? SignInActivity)?.findViewById<FrameLayout>(R.id.offlineModeButton)?.performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        receipt = host.resumed() as ReceiptActivity
    }

    private fun hello(): String = Socket("127.0.0.1", 59902).use {
        it.soTimeout = 10_000
        it.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".toByteArray())
        String(it.getInputStream().readBytes())
    }

    @After
    fun stopService() {
        RxJavaPlugins.setComputationSchedulerHandler(null)
        host.services[DriverService::class.java.name]?.destroy()
    }

    @Test
    fun driverCommandsReachTheReceiptScreen() {
        // While the driver's ports are taken, the service's threads fail and ask for a restart;
        // once they are free, the restarted threads get them.
        val held = listOf(59900, 59901).map { take(it) }
        openReceiptScreen()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(host.waitFor { app.broadcastIntents.any { it.action == BootCompletedBroadcastReceiver.ACTION_RESTART_DRIVER_SERVICE } })
        held.forEach { it.close() }
        waitLong(300) { ports.all { ownsPort(it) } }

        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        assertEquals(0x06, send(packet(0, "Итого\n  85.50")))
        assertTrue(host.waitFor { text(R.id.receiptTextAbove).text.toString() == "Итого" && shown(R.id.receiptTextAbove) })
        assertEquals("85.50", text(R.id.receiptTextAbove2).text.toString())
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        host.idle()
        assertTrue(shown(R.id.receiptTextAbove))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertTrue(host.waitFor { !shown(R.id.receiptTextAbove) })
        // Text sent again while shown gets its full 10 s from then.
        assertEquals(0x06, send(packet(0, "Итого\n  90.00")))
        assertTrue(host.waitFor { text(R.id.receiptTextAbove2).text.toString() == "90.00" })
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(0x06, send(packet(0, "Итого\n  95.00")))
        assertTrue(host.waitFor { text(R.id.receiptTextAbove2).text.toString() == "95.00" })
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        host.run(100)
        assertTrue(shown(R.id.receiptTextAbove))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertTrue(host.waitFor { !shown(R.id.receiptTextAbove) })
        RxJavaPlugins.setComputationSchedulerHandler(null)

        assertEquals(0x06, send(packet(0, "Итого")))
        assertTrue(host.waitFor { shown(R.id.receiptTextAbove) })
        assertEquals(0x06, send(packet(1, "")))
        assertTrue(host.waitFor { !shown(R.id.receiptTextAbove) && text(R.id.receiptTextAbove).text.isEmpty() })

        // Receipt events count only in advanced mode; advanced mode on, by Evotor's text form:
        // full receipt list (mode 0), stored.
        assertEquals(0x06, send(packet(5, """receipt_opened|{"header":"Чек 6"}""")))
        assertEquals("", Check.header)
        assertEquals(0x06, send(evotor(4, "1"), 59901))
        assertTrue(host.waitFor { SettingsRepository.getAdvancedMode().subscribeOn(Schedulers.io()).blockingGet() })
        assertEquals(0x15, send(packet(5, "receipt_opened|{\"header\":")))
        assertEquals(0x15, send(packet(5, "receipt_modified")))
        assertEquals(0x06, send(evotor(5, """receipt_opened|{"header":"Чек 7","sub_header":"Касса 1"}"""), 59901))
        assertTrue(host.waitFor { shown(R.id.receiptTextMainContainer) && text(R.id.headerText).text.toString() == "Чек 7" })

        val list = receipt.findViewById<RecyclerView>(R.id.receiptTextMain)!!
        assertEquals(0x06, send(packet(5, """receipt_modified|{"action":"added","id":1,"name":"Хлеб","price":30,"order":0,"footer":"30.00"}""")))
        assertEquals(0x06, send(packet(5, """receipt_modified|{"action":"added","id":2,"name":"Молоко","price":55.5,"order":1,"footer":"85.50"}""")))
        assertTrue(host.waitFor { list.adapter!!.itemCount == 2 && text(R.id.itemName).text.toString() == "Молоко" })
        assertEquals("55.50", text(R.id.itemPrice).text.toString())
        assertEquals("85.50", text(R.id.footerText).text.toString())
        assertEquals(0x06, send(packet(5, """receipt_modified|{"action":"deleted","id":2,"footer":"30.00"}""")))
        assertTrue(host.waitFor { list.adapter!!.itemCount == 1 && text(R.id.itemName).text.toString() == "Хлеб" })

        assertEquals(0x06, send(packet(5, """receipt_qrcode|{"duration":1,"header":"Оплата по QR","qr_data":"https://pay.example/7"}""")))
        assertTrue(host.waitFor { shown(R.id.qrCodeFrame) && text(R.id.qrHeader).text.toString() == "Оплата по QR" })
        assertTrue(host.waitFor { !shown(R.id.qrCodeFrame) })
        assertEquals(0x06, send(packet(5, """receipt_checkthrough|{"receipt_id":"7","receipt":"Хлеб 30.00"}""")))

        assertEquals(0x06, send(packet(5, """receipt_closed|{"header":"Спасибо","footer":"Итого 30.00"}""")))
        assertTrue(host.waitFor { text(R.id.headerText).text.toString() == "Спасибо" && list.adapter!!.itemCount == 0 })
        assertEquals(0x06, send(packet(5, "receipt_clear")))
        assertTrue(host.waitFor { text(R.id.headerText).text.isEmpty() })

        // Advanced mode off: text on the advert's top (mode 3), stored.
        assertEquals(0x06, send(packet(4, "\u0000")))
        assertEquals(0x06, send(packet(0, "Добро пожаловать")))
        assertTrue(host.waitFor { shown(R.id.receiptTextTop) && text(R.id.receiptTextTop).text.toString() == "Добро пожаловать" })
        assertTrue(!SettingsRepository.getAdvancedMode().subscribeOn(Schedulers.io()).blockingGet())

        // A later start command leaves the hello server answering.
        host.broadcast(BootCompletedBroadcastReceiver.ACTION_RESTART_DRIVER_SERVICE)
        host.follow()
        repeat(2) { assertTrue(hello().contains("Hello from CustomerDisplay")) }
    }

    @Test
    fun malformedPacketsAreRefusedAndTheServiceKeepsServing() {
        openReceiptScreen()
        waitLong(300) { ports.all { ownsPort(it) } }

        // The start byte is looked for in the first 10 bytes only.
        assertEquals(0x06, send(ByteArray(9) { 7 } + packet(0, "A")))
        assertEquals(0x15, send(ByteArray(10) { 7 } + packet(0, "B")))
        assertEquals(0x06, send(ByteArray(200) { 7 } + evotor(0, "C"), 59901))
        // The length says how much is data; a packet cut short is refused.
        assertEquals(0x06, send(packet(0, "Кофе", length = "Ко".toByteArray().size) + "фе".toByteArray()))
        assertTrue(host.waitFor { text(R.id.receiptTextTop).text.toString() == "Ко" })
        assertEquals(0x15, Socket("127.0.0.1", 59900).use { it.getOutputStream().write(packet(0, "Кофе").copyOf(8)); it.shutdownOutput(); it.getInputStream().read() })
        assertEquals(0x15, send("[x1".toByteArray(), 59901))
        // An unknown command is taken and does nothing.
        assertEquals(0x06, send(packet(9, "x")))
        assertEquals(0x06, send(packet(0, "Касса открыта")))
        // A till that hangs up before its answer leaves both ports serving.
        listOf(59900, 59901).forEach { Socket("127.0.0.1", it).apply { setSoLinger(true, 0) }.close() }
        assertEquals(0x06, send(packet(0, "Касса закрыта")))
        assertEquals(0x06, send(evotor(0, "D"), 59901))
    }
}
