/*
 * Checks the ad loop's rules by calling the repository objects and list processors directly under
 * Robolectric, with no server or launcher. Room reads and writes go through ioRead, which runs
 * them on an io thread and blocks for the result. AdRepository's durationDelay, queueAdsFiles and
 * folders are shared state. Tests that set up files first wait, through startCleared, for the app
 * start's clearing to finish, so it can't wipe what they make. Tests that depend on the time of
 * day skip themselves through beforeClosing.
 */
package ru.wellalix.customerdisplay.repositories

import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ru.wellalix.customerdisplay.getUtcCalendarInstance
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.host.Host
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.model.entities.Schedule
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.room.Database

/** The rules the ad loop rests on: which ads show, the pauses between them, closing time, safe unpacking. */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {

    /**
     * UTC day of the year, the unit showDay is kept in. The filter compares the two to tell
     * today's shows from those of other days.
     */
    private val today = getUtcCalendarInstance().get(Calendar.DAY_OF_YEAR)

    /** Every day of 2000-2100, 00:00-23:59. */
    private val allDay = Schedule(0, 4102444800000, 1, 7, 946684800000, 946771140000)

    /**
     * Builds an ad that may be shown now: its window opened a minute ago and closes in a minute,
     * and shows sets both broadcasts and displayAmount. localBroadcasts and showDay keep their
     * defaults, so no show counts as used yet.
     */
    private fun ad(id: Long, duration: Long = 10, shows: Int = 3) = AdFile().apply {
        fileId = id
        this.duration = duration
        broadcasts = shows
        displayAmount = shows
        from = getUtcTimeInMillis() - 60_000
        to = getUtcTimeInMillis() + 60_000
    }

    @Test
    fun onlyAdsInTheirWindowWithShowsLeftTodayAreShown() {
        // Case by case: 2 has an empty window, 3 has no duration, 4 has no display amount, and 5
        // has used all 3 of its shows today. 6 used its 3 shows yesterday, which no longer count.
        val shown = ShowableAdFilter.apply(listOf(
            ad(1),
            ad(2).apply { to = from },
            ad(3, duration = 0),
            ad(4).apply { displayAmount = 0 },
            ad(5).apply { localBroadcasts = 3; showDay = today },
            ad(6).apply { localBroadcasts = 3; showDay = today - 1 },
            // Shows used up on a later day of the year: a day of last year.
            ad(7).apply { localBroadcasts = 3; showDay = today + 1 }))
        assertEquals(listOf(1L, 6L, 7L), shown.map { it.fileId })
    }

    @Test
    fun aNewDayResetsCountsAndTheRestOfTheDaySetsThePauseAfterEachAd() {
        beforeClosing()
        // Minutes from now to 23:59 local time. At 10:00 it is 1439 - 600 = 839.
        fun restMinutes() = 1439 - Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        ioRead { Database.roomDatabase.scheduleDAO.saveSchedule(listOf(allDay)) }
        val ad = ad(1).apply { localBroadcasts = 2; showDay = today - 1 }
        // Read before and after the processor runs, so a pause derived in any minute between them
        // fits the checked range. At 10:00 the pause is (839 x 60 - 30) / 3 = 16770 s.
        val before = restMinutes()
        ioRead { NewDayAdListProcessor.apply(listOf(ad)) }
        val after = restMinutes()
        assertEquals(0, ad.localBroadcasts)
        assertEquals(today, ad.showDay)
        // The free time left today (minutes x 60 - 3 shows x 10 s) is shared out among the 3 shows.
        val pause = AdRepository.durationDelay
        assertTrue(pause in (after * 60 - 30) / 3..(before * 60 - 30) / 3)
        // The interleaver follows each ad with a pause entry of fileId -1 whose duration is
        // durationDelay.
        val played = DelayInterleaver.apply(listOf(ad))
        assertEquals(listOf(1L to 10L, -1L to pause), played.map { it.fileId to it.duration })
        // The pause waits in the queue behind the ad and is played next.
        AdRepository.queueAdsFiles.add(played[1])
        assertEquals(pause, AdRepository.getNextAdFile().blockingFirst().duration)

        // More shows than the day holds: no pauses.
        AdRepository.durationDelay = ioRead { AdRepository.calculateAdDelay(listOf(ad(2, shows = 100_000))) }
        assertEquals(listOf(ad), DelayInterleaver.apply(listOf(ad)))
        // No schedule: nothing plays.
        ioRead { Database.roomDatabase.scheduleDAO.saveSchedule(listOf()) }
        ioRead { NewDayAdListProcessor.apply(listOf(ad)) }
        assertTrue(DelayInterleaver.apply(listOf(ad)).isEmpty())
    }

    @Test
    fun aQuestionnaireAdIsStoredInTheListWithItsQuestions() {
        // A questionnaire ad carries its questions in the AdFile itself, here one question with id
        // 71.
        val questionnaire = AdFile().apply { fileId = 7; contentType = "questionnaire"; questions = listOf(Question().apply { id = 71 }) }
        assertTrue(ioRead { AdFileRefresher.apply(questionnaire).blockingGet() })
        assertTrue(ioRead { AdRepository.getAdFileById(7) }!!.isInAdsList)
        assertEquals(listOf(71), ioRead { Database.roomDatabase.questionnaireDAO.getQuestionnaireById(7).blockingGet() }.map { it.id })
    }

    /** The app's start clears the ads of a device with no shop; deleting the ad folder ends it. */
    private fun startCleared() = assertTrue(Host().waitFor { ShadowLog.getLogsForTag("AdRepository").any { it.msg.startsWith("file adFolder was") } })

    @Test
    fun rowsOfAdsThatLeftTheListGoEvenWhenTheirFilesAreGone() {
        startCleared()
        AdRepository.AD_FOLDER.mkdirs()
        // Neither row has a folder of files, since only the empty ad folder was made above.
        ioRead { Database.roomDatabase.adDao.insert(AdFile().apply { fileId = 21 }, AdFile().apply { fileId = 22 }) }
        ioRead { AdRepository.deleteOldEventsAd() }
        // Only ids 21 and 22 are checked, so rows left by other code don't matter.
        assertEquals(listOf<Long>(), ioRead { AdRepository.getAllAds() }.map { it.fileId }.filter { it in 21..22 })
    }

    @Test
    fun aTemplateFolderWithoutItsHtmlIsDroppedSoItIsLoadedAgain() {
        val broken = File(AdRepository.TEMPLATE_FOLDER, "5_1").apply { mkdirs() }
        AdRepository.getTemplateFile(Question().apply { id = 5; timeStamp = 1 })
        assertFalse(broken.exists())
    }

    @Test
    fun theAdsMoveToAStoragePlaceChosenBeforeAnyIsStored() {
        // No place is stored until sign-in; the sign-in screen's spinner may change it before.
        startCleared()
        val ad = File(AdRepository.AD_FOLDER, "5_1/index.html").apply { parentFile!!.mkdirs(); writeText("ad") }
        val place = RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0].absolutePath
        AdRepository.changeStoragePlace(place)
        // The ad folder's tree arrives under adFolder at the new place and is gone from the old
        // one.
        assertTrue(File(place, "adFolder/5_1/index.html").isFile)
        assertFalse(ad.exists())
    }

    @Test
    fun itIsTimeToSleepPastTheLatestClosingTimeOfTodaysSchedules() {
        beforeClosing()
        // The same schedule, but its closing time equals its opening time.
        val closedAtMidnight = allDay.copy(time_to = 946684800000)
        assertFalse(AdRepository.isTimeToSleep(listOf(allDay)))
        assertTrue(AdRepository.isTimeToSleep(listOf(closedAtMidnight)))
        // With several schedules the latest closing time counts, so the all-day one keeps the
        // display awake.
        assertFalse(AdRepository.isTimeToSleep(listOf(closedAtMidnight, allDay)))
        assertFalse(AdRepository.isTimeToSleep(listOf(closedAtMidnight.copy(date_to = 946771200000))))
    }

    @Test
    fun aZipEntryOutsideTheAdFolderIsRefused() {
        // One entry whose name climbs out of the target folder with ../ and holds a single byte.
        val zip = ByteArrayOutputStream().also {
            ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("../evil.html")); z.write(1) }
        }.toByteArray()
        val ad = AdFile().apply { fileId = 14; fileTimestamp = 1 }
        val body = ResponseBody.create(MediaType.parse("application/octet-stream"), zip)
        assertFalse(AdRepository.writeResponseBodyToDisk(ad, body).blockingGet())
        // Neither the escaped file nor a half-made 14_1 folder, named from fileId and
        // fileTimestamp, is left behind.
        assertFalse(File(AdRepository.AD_FOLDER, "evil.html").exists())
        assertFalse(File(AdRepository.AD_FOLDER, "14_1").exists())
    }
}
