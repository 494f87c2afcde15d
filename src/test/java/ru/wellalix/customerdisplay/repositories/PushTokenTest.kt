package ru.wellalix.customerdisplay.repositories

import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File
import java.net.ServerSocket

/** At app start the push token is posted to the server, and retried until it is taken. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private val server = StubServer(File("stubs/server/data"))
    private val host = Host()

    @After
    fun stopServer() = server.stop()

    @Test
    fun appStartSendsThePushTokenAgainUntilTheServerTakesIt() {
        // The server is down when the app starts.
        val port = ServerSocket(0).use { it.localPort }
        host.useServer("http://127.0.0.1:$port${StubServer.BASE_PATH}")
        host.run(1000)
        server.start(port)

        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The app waits 30 s after a failed attempt.
        assertTrue((1..4).any { host.waitFor { server.pushTokens[DEVICE_ID] == token } })
    }
}
