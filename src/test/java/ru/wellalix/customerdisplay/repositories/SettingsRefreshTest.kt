package ru.wellalix.customerdisplay.repositories

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** J12: the shop's settings set the receipt mode, the schedule and the background; a local image replaces it. */
@RunWith(RobolectricTestRunner::class)
class SettingsRefreshTest {

    private val server = StubServer(File("stubs/server/data")).apply { start(0) }
    private val host = Host().apply { useServer(server.address) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun settingsSetModeScheduleAndBackgroundAndTheMenusImageReplacesIt() {
        // This shop has receipt mode 3 and background bg1.
        val background = host.signIn("C3D4E5F6A7B8").findViewById<ImageView>(R.id.backgroundImage)
        fun shown() = (background.drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).createdFromPath }
        val serverImage = File(BackgroundImageRepository.BACKGROUND_IMAGE_FOLDER, "bg1")
        assertTrue(host.waitFor { shown() == serverImage.absolutePath })
        assertEquals(3, ioRead { SettingsRepository.subscribeReceiptMode().blockingFirst() })
        assertEquals(1, ioRead { Database.roomDatabase.scheduleDAO.getListSchedule().blockingGet() }.size)

        // What the menu does with the image the user picked.
        val picked = File("stubs/server/data/backgrounds/bg1.png").absoluteFile
        assertTrue(ioRead { BackgroundImageRepository.saveLocalImage(Uri.fromFile(picked)).blockingGet() })
        assertTrue(host.waitFor { shown() == File(BackgroundImageRepository.BACKGROUND_IMAGE_FOLDER, "bg1.png").absolutePath })
        assertFalse(serverImage.exists())
    }
}
