/*
 * Drives the app's messaging service through push() and checks the outcome in the stub server's
 * records, ShopRepository, SettingsRepository and the messages logged under the MessagingService
 * tag. Each test instance starts its own server on a free port and points a fresh Host at it.
 */
package ru.wellalix.customerdisplay.firebase

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.reportsendservice.io
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** The device_activation message signs in with its key (never logged), remove_api_key signs out to offline, onNewToken sends the token. */
@RunWith(RobolectricTestRunner::class)
class MessagingSignInTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    /**
     * Blocks on an io thread for the repository's answer.
     */
    private fun offline() = io { ShopRepository.isOffline().blockingGet() }

    @Test
    fun activationSignsInWithItsKeyAndRemoveApiKeySignsOut() {
        // Neither this message without an api_key nor the unknown action may start a sign-in: the
        // registration count checked below is exactly 1.
        push("action" to "device_activation")
        push("action" to "no_such_action")
        push("action" to "device_activation", "api_key" to "B2C3D4E5F6A7")
        assertTrue(host.waitFor { !offline() })
        assertEquals(1, server.registrationRequests.size)
        assertEquals("B2C3D4E5F6A7", server.getShopKeyOf(DEVICE_ID))
        assertEquals("Магазин на Мира", io { ShopRepository.getShop().blockingGet() }.name)
        assertTrue(host.waitFor { SettingsRepository.getLastSavedKey() == "B2C3D4E5F6A7" })
        // The log must show the key's name with a masked value and never contain the key itself.
        val logged = ShadowLog.getLogsForTag("MessagingService").map { it.msg }
        assertTrue(logged.any { it.contains("key: api_key; value: ***") })
        assertTrue(logged.none { it.contains("B2C3D4E5F6A7") })

        push("action" to "remove_api_key")
        assertTrue(host.waitFor { offline() })

        // A new instance, built the way Firebase builds the service from the manifest.
        val service = messagingService()
        io { service.onNewToken("token-2") }
        assertTrue(host.waitFor { server.pushTokens[DEVICE_ID] == "token-2" })
    }
}
