/*
 * Signs in online, returns to the menu and opens the shops list while the stub server is stopped,
 * expecting an error that names the server's host and port. The list then goes through a
 * pause/stop/restart/resume cycle and the server restarts on the same port. Refresh must then load
 * three rows, with the current shop's row colored default_orange. A search narrows the list to one
 * row. Selecting that shop fails while the server is down and leaves the stored shop as it was; it
 * succeeds once the server is back, binding the device to the new key and fetching settings, ads
 * and events after the device PUT.
 */
package ru.wellalix.customerdisplay.ui

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.stubserver.StubServer
import ru.wellalix.customerdisplay.ui.menu.MenuActivity
import ru.wellalix.customerdisplay.ui.receipt.ReceiptActivity
import ru.wellalix.customerdisplay.ui.shops.ShopsListActivity
import ru.wellalix.customerdisplay.ui.signin.SignInActivity
import java.io.File

/** The shops list: server failure, refresh, search, the current shop, selection failing, then selecting another shop. */
@RunWith(RobolectricTestRunner::class)
class ShopsListTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    /** The list's rows as shown: name to row view. */
    private fun rows(list: ShopsListActivity): Map<String, View> {
        val rv = list.findViewById<RecyclerView>(R.id.rvShopsList)
        // Measuring and laying out the RecyclerView in a 1000×2000 box makes it create and bind
        // its rows; only rows that fit in that box are returned.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        // Rows are keyed by their shopTitle text; associateBy keeps the last row when two share a
        // name.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.shopTitle)!!.text.toString() }
    }

    @Test
    fun listsSearchesAndSelectsShops() {
        host.launch()
        host.follow()
        val signIn = host.resumed() as SignInActivity
        signIn.findViewById<EditText>(R.id.urlRequestEditText).setText("A1B2C3D4E5F6")
        signIn.findViewById<View>(R.id.signInButton).performClick()
        assertTrue(host.waitFor { host.resumed() is ReceiptActivity })
        host.resumed()!!.onBackPressed()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })

        // The server is down: the error view shows the failure.
        val port = server.port
        server.stop()
        host.resumed()!!.findViewById<View>(R.id.btnChangeStore)!!.performClick()
        host.follow()
        val list = host.resumed() as ShopsListActivity
        val error = list.findViewById<View>(R.id.networkError)
        assertTrue(host.waitFor { error.visibility == View.VISIBLE })
        // The message includes the address the failed request went to.
        assertTrue(list.findViewById<TextView>(R.id.network_error_message).text.contains("127.0.0.1:$port"))

        // The screen goes off and on; the server is back; refresh reloads the list.
        host.activities.last().pause().stop().restart().resume()
        server.start(port)
        list.findViewById<View>(R.id.btnRefresh).performClick()
        assertTrue(host.waitFor { error.visibility == View.GONE && rows(list).size == 3 })
        val current = ContextCompat.getColor(list, R.color.default_orange)
        // The current shop's row background must be a ColorDrawable of default_orange; any other
        // drawable type fails the cast.
        assertEquals(current, (rows(list).getValue("Магазин на Ленина").background as ColorDrawable).color)

        list.findViewById<EditText>(R.id.etSearch).setText("мира")
        // The lowercase query matches the capitalized name, so the search ignores case.
        assertEquals(listOf("Магазин на Мира"), rows(list).keys.toList())
        // The row is tapped before its select button is looked up in a fresh rows() call.
        rows(list).getValue("Магазин на Мира").performClick()
        val select = rows(list).getValue("Магазин на Мира").findViewById<View>(R.id.btnSelectShop)!!

        // Selecting fails while the server is down: the message shows, the shop stays.
        server.stop()
        select.performClick()
        // The failure shows as some text on the list screen containing the server's address.
        assertTrue(host.waitFor { host.texts(list).any { it.contains("127.0.0.1:$port") } })
        assertEquals("Магазин на Ленина", ShopRepository.getShop().subscribeOn(Schedulers.io()).blockingGet().name)
        assertTrue(host.resumed() is ShopsListActivity)

        server.start(port)
        select.performClick()
        assertTrue(host.waitFor { host.resumed() is MenuActivity })
        // The server now maps this device to the second shop's key.
        assertEquals("B2C3D4E5F6A7", server.getShopKeyOf(DEVICE_ID))
        assertEquals("Магазин на Мира", ShopRepository.getShop().subscribeOn(Schedulers.io()).blockingGet().name)
        val menu = host.resumed()!!
        assertTrue(host.waitFor { host.texts(menu).contains(menu.getString(R.string.store_name, "Магазин на Мира")) })
        assertTrue(host.waitFor {
            // Only requests from the first "PUT device" on are counted, so fetches made at the
            // earlier sign-in cannot satisfy the check.
            val after = server.requests.dropWhile { !it.startsWith("PUT device") }
            listOf("GET shop_settings", "GET ads", "GET events").all { r -> after.any { it.startsWith(r) } }
        })
    }
}
