package ru.wellalix.customerdisplay.repositories

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.stubserver.StubServer
import java.io.File

/** The shop's settings set the receipt mode, the schedule and the background; a local image replaces it. */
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

        // The same image picked in the device's Downloads app, which names it by path ("raw:" id).
        val downloads = ComponentName("com.android.providers.downloads", "com.android.providers.downloads.DownloadStorageProvider")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addOrUpdateProvider(ProviderInfo().apply { authority = "com.android.providers.downloads.documents"; packageName = downloads.packageName; name = downloads.className })
            addIntentFilterForProvider(downloads, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        val fromDownloads = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:${picked.path}")
        assertTrue(ioRead { BackgroundImageRepository.saveLocalImage(fromDownloads).blockingGet() })

        // The menu's storage spinner moves the ads away from filesDir; the image stays.
        AdRepository.changeStoragePlace(RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0].absolutePath)
        assertTrue(File(BackgroundImageRepository.BACKGROUND_IMAGE_FOLDER, "bg1.png").isFile)
    }
}
