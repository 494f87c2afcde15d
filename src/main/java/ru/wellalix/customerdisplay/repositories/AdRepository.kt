/*
 * Keeps advertising files and survey templates on local storage in step with a remote server and a
 * Room database, and picks which ad plays next. refreshAdData fetches the server's ad list and,
 * once it is stored, restarts runControlSchedule, which watches the shop schedule. Downloads go
 * through loadAdFile, loadEventAd or the debug loader into AD_FOLDER and then announce the new
 * file through adsFiles and adAvailability. getNextAdFile serves queued event ads first, then the
 * debug list, then the scheduled list from the database. The folders, the queue, the relays and
 * three CompositeDisposables are shared by all of these, and clearAdData, cleanUpAfterDebugging
 * and changeStoragePlace reset or move that state.
 */
package ru.wellalix.customerdisplay.repositories

import android.content.Context
import android.util.Log

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.LinkedList
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import okhttp3.ResponseBody

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.convertDayOfWeek
import ru.wellalix.customerdisplay.getUtcCalendarInstance
import ru.wellalix.customerdisplay.interactors.AdProvider
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.model.entities.Content
import ru.wellalix.customerdisplay.model.entities.Schedule
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService
import ru.wellalix.customerdisplay.splitURL

/**
 * A Kotlin object is built on first access. Its property initializers and the init block run in
 * the order they are written, so the folders are set from filesDir and then replaced by initRoot.
 */
object AdRepository {
    private const val TAG = "AdRepository"
    private const val AD_FOLDER_NAME = "adFolder"
    private const val TEMPLATE_FOLDER_NAME = "templateFolder"
    private const val BUFFER_SIZE = 4096

    /**
     * Provisional paths under filesDir. initRoot replaces both from the init block and again after
     * changeStoragePlace.
     */
    internal var AD_FOLDER: File = File(CDApp.customerDisplayApp.filesDir.absolutePath, AD_FOLDER_NAME)
    internal var TEMPLATE_FOLDER: File = File(CDApp.customerDisplayApp.filesDir.absolutePath, TEMPLATE_FOLDER_NAME)
    /**
     * Holds the ad-list refresh, the downloads and the display counters. refreshAdData,
     * loadAdFileForDebug and clearAdData clear it, which cancels any download still in flight.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds the subscriptions made by getTemplateFile. It is cleared when the questionnaire list
     * turns empty, when the template stream is cancelled, and in clearAdData.
     */
    private val questionnairesDisposable = CompositeDisposable()
    private val templateDisposable = CompositeDisposable()
    /**
     * getNextAdFile polls the head of this queue, addInQueue pushes to its front, and clearQueue
     * or rebootQueue empty it.
     */
    internal val queueAdsFiles = LinkedList<AdFile>() // очередь рекламных файлов

    /**
     * Rebuilds both folder paths from the saved storage place. It is run by init and by
     * changeStoragePlace after that place has been saved, so the new root is read back here.
     */
    fun initRoot() {

        var rootFolder: String = SettingsRepository.getStoragePlace()
        // no storage place chosen yet: fall back to the app's files directory
        if (rootFolder.isEmpty()) {
            rootFolder = CDApp.customerDisplayApp.filesDir.absolutePath
        }
        AD_FOLDER = File(rootFolder, AD_FOLDER_NAME)
        TEMPLATE_FOLDER = File(rootFolder, TEMPLATE_FOLDER_NAME)

        // mkdirs returns false when the folder already exists, and the result is not checked.
        AD_FOLDER.mkdirs()
        TEMPLATE_FOLDER.mkdirs()
        // receiptFullScreen is declared above the init block, so its false initializer runs first
        // and this saved value is the one that stays.
        receiptFullScreen = SettingsRepository.getReceiptFullScreen()
    }
    /**
     * 30000 ms is 30 seconds; 60 * 60 * 1000 ms is 3,600,000 ms, one hour.
     */
    internal const val ERROR_DELAY_TIME: Long = 30000
    internal const val NULL_PUSH_DELAY_TIME: Long = 60 * 60 * 1000

    internal var durationDelay: Long = -1
    lateinit var context: Context
    var adFromEventChannel: Boolean = false
    var receiptFullScreen: Boolean = false

    init {
        initRoot()
        // Watches the questionnaire table for the object's whole life. The 1 s debounce collapses
        // bursts of table changes into one list, and each question that passes the filter gets its
        // template fetched.
        templateDisposable.addAll(
                Database.roomDatabase.questionnaireDAO
                        .getQuestionnaires()
                        .debounce(1, TimeUnit.SECONDS)
                        .doOnNext(QuestionsUpdatedLogger)
                        .doOnNext { q ->
                            if (q.isEmpty()) {
                                // An empty questionnaire list resets the current template and
                                // cancels pending template-file lookups before the (empty) list is
                                // iterated.
                                Log.e(TAG, "template update - q empty")
                                currentTemplate.accept(File(""))
                                questionnairesDisposable.clear()
                            }
                        }
                        .flatMapIterable(QuestionListPassThrough)
                        .filter(UseTemplateFilter)
                        .flatMapSingle { question: Question ->
                            getTemplate(question)
                                    .onErrorReturnItem(false)
                        }
                        .subscribeOn(Schedulers.io())
                        .doOnCancel { questionnairesDisposable.clear() }
                        .doOnCancel(CancelObserveLogger)

                        .subscribe(
                                {

                                },
                                {
                                    // onErrorReturnItem(false) turns a failed template download
                                    // into false, so one bad question does not end the watcher;
                                    // only an error elsewhere in the chain reaches this handler.
                                    Log.e(TAG, it.toString())
                                })
        )
    }

    /**
     * A BehaviorRelay replays its latest list to new subscribers. The download paths replace it
     * with a one-item list, clearAdData empties it, and getNextAdFile reads its value while
     * debugging.
     */
    val adsFiles = BehaviorRelay.create<List<AdFile>>()
    /**
     * A PublishRelay does not replay, so a subscriber that attaches late misses earlier
     * availability changes.
     */
    val adAvailability: PublishRelay<Boolean> = PublishRelay.create<Boolean>()
    /**
     * These diagnostic fields are reset and then filled by calculateAdDelay; after a -1 return
     * they stay at zero with the "unavailable" calendar text.
     */
    var _freeTime:Int = 0
    var _totalBroadcastAmount:Int =0
    var _totalShowTime:Int =0
    var _calendar:String= ""
    var _delayBetweenAd:Long =0
    /**
     * Debug state set by loadAdFileForDebug and reset by cleanUpAfterDebugging. While debugging is
     * true, refreshAdData does nothing.
     */
    private var duration: Long = 0
    private var debugging = false
    private var debugUrl: String? = null

    fun refreshAdData() {
        if (debugging) {
            return
        }
        // Clearing comes before the offline and lock checks, so an earlier refresh or download is
        // cancelled even when this call returns early.
        compositeDisposable.clear()
        // blockingGet waits on the caller's thread for the offline check to finish.
        val isOffline = ShopRepository.isOffline()
                .subscribeOn(Schedulers.io())
                .blockingGet()
        if (isOffline) {
            clearAdData()
            return
        }
        if (SettingsRepository.getIsLocked()) {
            return // если экран залочен, надо ждать до разлока
        }
        // toList needs the mapped stream to complete, so the stored list and the schedule restart
        // happen once per full fetch. retry resubscribes the whole chain, including the request.
        compositeDisposable.add(RetrofitService.service.getAdList()
                .doOnNext { Log.d(TAG, "ad list received") }
                .doOnNext(AdsResponseTimerUpdater)
                .map(EmptyAdListAvailabilityUpdater)
                .flatMap(AdsResponseMapper)
                .subscribeOn(Schedulers.io())
                .toList()
                .doOnSuccess(RefreshAdDataDeleteOldAdsConsumer)
                .doOnSuccess {
                    // The schedule watcher restarts once the list is stored.
                    runControlSchedule()
                }
                .retry(RefreshAdDataLogPredicate)
                .doOnError(RefreshAdDataLogConsumer)
                .subscribe(
                        RefreshAdDataRetryConsumer,
                        {
                            // Reached only after the retry predicate gives up. Ads are then
                            // reported as unavailable.
                            adAvailability.accept(false)
                        }))
    }

    /**
     * A reload works only after a debug load has saved a non-blank URL and a positive duration.
     * Otherwise it returns false and does nothing.
     */
    fun reloadAdFileForDebug(): Boolean {
        val url = debugUrl
        if (url.isNullOrBlank() || duration <= 0) {
            return false
        }
        clearAdData()
        loadAdFileForDebug(url, duration)
        return true
    }

    fun loadAdFileForDebug(url: String, duration: Long) {
        // Setting debugging first stops refreshAdData from replacing the debug ad while it
        // downloads.
        debugging = true
        this.duration = duration
        this.debugUrl = url
        // splitURL's pair feeds getDebugService with the base address and getAdFile with the
        // remaining path.
        val (baseUrl, path) = splitURL(url)
        // A shown file needs an id other than -1 (the pause marker) and the ad content type.
        compositeDisposable.add(loadAdFileFromUrl(baseUrl, path, AdFile(0, path, duration, 0).also { it.contentType = "advertising_material" })
                .retry(DebugAdLoadRetryPredicate)
                .subscribeOn(Schedulers.io())
                .subscribe(DebugAdLoadResultRefresher, DebugAdLoadErrorLogger))
    }

    private fun loadAdFileFromUrl(baseUrl: String, path: String, file: AdFile): Single<Boolean> {
        // The body is written to disk, a row step runs, and only a true result reaches the relays
        // below.
        return RetrofitService.getDebugService(baseUrl)
                .getAdFile(path)
                .flatMap(AdFileUrlBodyWriter(file))
                .doOnSuccess(AdFileUrlLoadInserter(file))
                .doOnSuccess {
                    if (!it) return@doOnSuccess
                    // The relay is replaced by a one-item list, not extended; getNextAdFile plays
                    // it while debugging, from now on.
                    adsFiles.accept(listOf(file))
                    adAvailability.accept(true)
                    rebootQueue()
                }
    }

    fun deleteOldEventsAd() {
        if (!AD_FOLDER.exists()) return
        // getAllAds blocks on an io thread, and a database error yields an empty list, which
        // deletes nothing.
        getAllAds()
                .filter { !it.isEventAd && !it.isInAdsList }
                .forEach {
                    Database.roomDatabase.adDao.deleteById(it.fileId)
                    // The DB row is removed before the matching file. A row whose file is not on
                    // disk only loses its row.
                    AD_FOLDER.listFiles().firstOrNull { file ->
                        file.name == it.getNameInMemory()
                    }?.also { file ->
                        deleteFileFromMemory(file)
                    }
                }
    }

    // keeps only the newest version (largest suffix) of every ad id in the folder
    internal fun deleteOldAds() {
        if (!AD_FOLDER.exists()) return
        AD_FOLDER.listFiles()
                .map { it.name.split("_", limit = 2).first().toLong() to it }
                .groupBy { it.first }
                .forEach { (_, longFilePairs) ->
                    val files = longFilePairs.map { Pair(it.second.name.split("_", limit = 2).last().toLong(), it.second) }.toMap().toMutableMap()
                    if (files.size > 1) {
                        // Map keys are unique, so there are no ties; the entry with the largest
                        // version survives.
                        files.entries.reduce { acc, entry ->
                            if (acc.key > entry.key) {
                                acc
                            } else {
                                entry
                            }
                        }.also {
                            files.remove(it.key)
                        }.also {
                            files.values.forEach {
                                deleteFileFromMemory(it)
                            }
                        }
                    }
                }
    }

    /**
     * Only logs the outcome; callers get no result.
     */
    internal fun deleteFileFromMemory(file: File) {
        if (recursiveDelete(file)) {
            Log.d(TAG, "file ${file.name} was deleted")
        } else {
            Log.d(TAG, "file ${file.name} was not deleted")
        }

    }

    /**
     * Depth first: children go before their parent, because a directory that still has entries
     * cannot be deleted. Children's results are ignored; a missing file counts as deleted.
     */
    fun recursiveDelete(file: File): Boolean {
        if (!file.exists()) return true
        if (file.isDirectory) {
            file.listFiles().forEach {
                recursiveDelete(it)
            }
        }
        return file.delete()
    }

    internal fun clearAdList(): Observable<Boolean> {
        // Observable.create is cold, so the clearing runs only when something subscribes.
        return Observable.create(ClearAdListSubscriber)
    }

    fun clearEventAdList() {
        // Event ads lose their event flag; their rows and files stay.
        getAdList()
                .flatMap(EventAdListFlattener)
                .filter(EventAdFilter)
                .map(ClearEventAdFlag)
                .subscribeOn(Schedulers.io())
                .subscribe(NoOpUnitConsumer, ClearEventAdListErrorLogger)
    }

    /**
     * A file already in AD_FOLDER succeeds at once with true, with no request and no new row.
     * Otherwise the full download runs.
     */
    fun loadEventAd(content: Content): Single<Boolean> {
        return AdFile(content.id.toLong(), content.name, content.duration.toLong(), content.timestamp)
                .also { it.contentType = content.type }
                .let {
                    if (isAdAlreadyLoaded(it)) {
                        return@let Single.just(true)
                    } else {
                        return@let loadAdFile(it)
                    }
                }
    }

    internal fun getTemplate(question: Question): Single<Boolean> =

            if (isTemplateAlreadyLoaded(question)) {
                Log.d("Template", "template ${question.id} is already loaded")
                Single.just(true)
            } else {
                Log.d("Template", "loadTemplate ${question.id}")
                loadTemplate(question)
            }


    internal fun loadAdFile(file: AdFile): Single<Boolean> {
        // doOnEvent sits before retry, so it sees the outcome of every attempt, not just the last.
        // The row step and the relays run once, after a successful attempt.
        return RetrofitService.service.getAdFileById(file.fileId)
                .flatMap(AdFileBodyLoader(file))
                .doOnEvent(AdFileDownloadErrorConsumer(file))
                .retry(AdLoadRetryPredicate)
                .doOnSuccess(AdFileInsertOnLoad(file))
                .doOnSuccess {
                    if (!it) return@doOnSuccess
                    adsFiles.accept(listOf(file))
                    adAvailability.accept(true)
                }
    }

    private fun loadTemplate(question: Question): Single<Boolean> {
        // Fetches content of type "survey" for the question's id. Unlike ads, no database row is
        // written.
        return RetrofitService.service.getContent("survey", question.id)
                .flatMap(TemplateBodyWriter(question))
                .retry(TemplateLoadRetryPredicate)
    }


    internal fun isAdAlreadyLoaded(file: AdFile): Boolean {
        if (!AD_FOLDER.exists()) return false
        // Presence on disk counts as loaded: any file in the folder that passes the name filter.
        val filteredFiles = AD_FOLDER.listFiles(AdFileNameFilter(file))
        return filteredFiles.isNotEmpty()
    }

    private fun isTemplateAlreadyLoaded(question: Question): Boolean {
        if (!TEMPLATE_FOLDER.exists()) return false
        val filteredFiles = TEMPLATE_FOLDER.listFiles(TemplateNameFilter(question))
        return filteredFiles.isNotEmpty()
    }


    /**
     * isSuccess is null when the Single errors, so both an error and a false result take the
     * cleanup branch.
     */
    internal fun writeResponseBodyToDisk(file: AdFile, body: ResponseBody): Single<Boolean> =
            Single.create(AdFileDownloadSingle(file, body)).doOnEvent { isSuccess, _ ->
                if (isSuccess == true) {
                    // A successful non-event download prunes older versions of every ad id. Event
                    // ads skip the pruning.
                    if (!file.isEventAd) {
                        deleteOldAds()
                    }
                } else {
                    // Removes a partly written file by its in-memory name, so the next
                    // isAdAlreadyLoaded does not mistake it for a finished download.
                    deleteFileFromMemory(File(AD_FOLDER, file.getNameInMemory()))
                }
            }


    internal fun writeResponseBodyToDisk(question: Question, body: ResponseBody): Single<Boolean> =
            Single.create(TemplateDownloadSingle(question, body))
                    .doOnEvent(TemplateDownloadErrorConsumer(question))

    /**
     * Copies the current entry of an open zip stream into filePath. read returns -1 at the end of
     * that entry. The zip stream stays open for the caller, and the emitter is never signalled
     * here.
     */
    internal fun extractFile(zipIn: ZipArchiveInputStream, filePath: String, emitter: SingleEmitter<Boolean>) {
        // use closes the output stream even when a read or write throws.
        BufferedOutputStream(FileOutputStream(filePath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read = zipIn.read(bytesIn)
            while (read != -1) {
                bos.write(bytesIn, 0, read)
                read = zipIn.read(bytesIn)
                // A disposed emitter stops the copy between chunks, leaving a partial file on
                // disk.
                if (emitter.isDisposed) break
            }
        }
    }

    fun cleanUpAfterDebugging() {
        // The debug fields are reset before clearAdData, so the next refreshAdData runs normally.
        debugging = false
        debugUrl = null
        duration = 0
        clearAdData()
    }

    fun clearAdData() {
        Log.e(TAG, "clearAdData")
        // The two clears happen at once on the caller's thread; the rest of the cleanup runs later
        // on an io thread.
        compositeDisposable.clear()
        questionnairesDisposable.clear()
        // Each andThen step starts only after the step before it completes. If one errors, the
        // rest are skipped and the relay is not emptied.
        Completable.create {
            val disposableClearAdList = clearAdList().subscribeOn(Schedulers.io()).subscribe(NoOpBooleanConsumer, RepositoryErrorLogger)
            deleteOldAds()
            adAvailability.accept(false)
            // DB rows and the ad folder are removed and ads marked unavailable before the relay is
            // emptied in andThen.
            disposableClearAdList.dispose()
            it.onComplete()
        }
                .andThen(Completable.create(ClearAdDataSubscriber))
                .andThen(DeleteAdFolderSubscriber)
                .andThen(CompletableSource { observer ->
                    observer.onSubscribe(Disposables.empty())
                    // CompletableSource requires onSubscribe before any other signal; there is
                    // nothing to cancel, so an empty Disposable is given.
                    adsFiles.accept(listOf())
                    observer.onComplete()
                })
                .subscribeOn(Schedulers.io())
                .subscribe(NoOpAction, ClearAdDataErrorLogger)

    }

    /**
     * These DAO calls run on the caller's thread.
     */
    internal fun getAdFileById(adFileId: Long): AdFile? {
        return Database.roomDatabase.adDao.getAdFileById(adFileId)
    }

    internal fun insertAdFileRow(file: AdFile) {
        Database.roomDatabase.adDao.insert(file)
    }

    internal fun updateAdFileRow(file: AdFile) {
        // With no stored row, nothing is written; this never inserts.
        getAdFileById(file.fileId)?.also { dbFile ->
            if (dbFile.showDay == file.showDay) {
                file.localBroadcasts = maxOf(dbFile.localBroadcasts, file.localBroadcasts)
            }
            // showDay -1 keeps the stored day and the larger count.
            if (file.showDay == -1) {
                file.localBroadcasts = maxOf(dbFile.localBroadcasts, file.localBroadcasts)
                file.showDay = dbFile.showDay
            }
            Database.roomDatabase.adDao.update(file)
        }
    }

    private fun getAdListToShow(): Single<List<AdFile>> {
        // Only rows still in the server's list are kept, on top of the DAO's own query.
        return Database.roomDatabase.adDao.getAdListToShow()
                .map {
                    it.filter { adFile -> adFile.isInAdsList }
                } .subscribeOn(Schedulers.io())
    }

    fun getAdList(): Flowable<List<AdFile>> {
        // Room emits again on every table change; distinctUntilChanged drops a list equal to the
        // last one.
        return Database.roomDatabase.adDao.adList.distinctUntilChanged()
    }

    internal fun getAllAds(): List<AdFile> {
        // Blocks until the query ends; a database error becomes an empty list.
        return Database.roomDatabase.adDao.allAds
                .onErrorResumeNext {
                    Single.just(listOf())
                }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun clearQueue() {
        queueAdsFiles.clear()
    }

    /**
     * Emptying the queue first makes the next getNextAdFile rebuild it from the current data.
     */
    fun rebootQueue() {
        clearQueue()
        AdProvider.callNextAd()
    }

    fun getNextAdFile(): Flowable<AdFile> {
        // poll removes the head. Event ads pushed by addInQueue jump ahead of the scheduled list.
        // Pauses (fileId -1) between the ads always pass; ads pass while the screen can be woken.
        val nextAd = queueAdsFiles.poll()
        return if (nextAd != null) {
            Flowable.just(nextAd)
                    .filter(AdFileAvailabilityFilter)

        } else if (debugging) {
            // The debug list is read once from the relay's current value. An empty or absent list
            // yields a default AdFile instead.
            Flowable.fromIterable(adsFiles.value.orEmpty())
                    .switchIfEmpty(Flowable.just(AdFile()).doOnNext(CustomDelayConsumer))
        } else {
            // sortedByDescending is stable, so ads with equal priority keep the order returned by
            // the database.
            getAdListToShow()
                    .onErrorResumeNext(EmptyAdListFallback)
                    .map(ShowableAdFilter)
                    .map { it.sortedByDescending { ad -> ad.priority } }
                    .map(NewDayAdListProcessor)
                    .map(DelayInterleaver)
                    .flatMapPublisher(NextAdFileMapper)
        }
    }

    /**
     * Separate from compositeDisposable, so runControlSchedule can restart the watcher without
     * cancelling downloads.
     */
    internal val compositeDisposableSchedule = CompositeDisposable()
    /**
     * Receives each found template file, plus the reset value when the questionnaire list empties;
     * subscribeTemplate exposes it.
     */
    internal val currentTemplate : PublishRelay<File> = PublishRelay.create()

    internal fun runControlSchedule() {
        // Clearing first keeps a single schedule watcher alive. combineLatest emits only once both
        // sources have emitted, so the first check comes after the first 5 s tick.
        compositeDisposableSchedule.clear()
        // Re-evaluated every 5 s; distinctUntilChanged passes each new tick once. Outside the
        // schedule the queue is rebooted; past the closing time the screen is locked.
        Flowable.combineLatest(
                Database.roomDatabase.scheduleDAO.getSchedule(),
                Flowable.interval(5, TimeUnit.SECONDS), ScheduleRepeatsCombiner())
                .distinctUntilChanged(SameRepeatsPredicate)
                .doOnNext(ControlScheduleConsumer)
                .subscribeOn(Schedulers.newThread())
                .subscribe(ControlScheduleNoopConsumer, ControlScheduleLogConsumer)
                .also {
                    compositeDisposableSchedule.add(it)
                }

    }

    /**
     * Returns true once local time has reached the end of the latest schedule that applies today.
     * A schedule applies when the current UTC instant is within its dates and the converted
     * weekday is within its days.
     */
    internal fun isTimeToSleep(listSchedule: List<Schedule>): Boolean {

        val currentTime = getUtcCalendarInstance()
        val adaptedCurrentDay: Long = convertDayOfWeek(getUtcCalendarInstance().get(Calendar.DAY_OF_WEEK)).toLong()


        val formattedSchedules = mutableListOf<Schedule>()

        for (entry: Schedule in listSchedule) {

            if (currentTime.timeInMillis >= entry.date_from
                    && currentTime.timeInMillis <= entry.date_to
                    && adaptedCurrentDay >= entry.day_from
                    && adaptedCurrentDay <= entry.day_to
            ) {

                formattedSchedules.add(entry)
            }
        }

        // find last shop schedule
        val lastSchedule = formattedSchedules.map { it.time_to }.fold(Long.MIN_VALUE) { acc, i -> max(i, acc) }

        // Now is read in the device's default zone, while the closing time is read in the
        // "Europe/London" zone below.
        val c: Calendar = Calendar.getInstance()
        val hourOfDay: Int = c.get(Calendar.HOUR_OF_DAY)
        val minute: Int = c.get(Calendar.MINUTE)
        val currentTimeInMinutes = hourOfDay * 60 + minute

        // Long.MIN_VALUE is the fold's seed, so it remains only when no schedule applies today;
        // the answer is then false.
        if (lastSchedule != Long.MIN_VALUE) {
            val tz = TimeZone.getTimeZone("Europe/London")
            val lastScheduleGmtPlus3: Calendar = Calendar.getInstance(tz)
            lastScheduleGmtPlus3.timeInMillis = lastSchedule

            val scheduleInMinutesTo = lastScheduleGmtPlus3[Calendar.HOUR_OF_DAY] * 60 + lastScheduleGmtPlus3[Calendar.MINUTE]


            // A last time_to that reads 21:00 gives 1260; at 21:05 local, 1265 >= 1260 returns
            // true.
            if (currentTimeInMinutes >= scheduleInMinutesTo) {
                return true
            }
        }
        return false
    }

    /**
     * Sums the minutes left today across all applying schedules and builds one text line per
     * counted entry. Overlapping schedules are each counted in full.
     */
    private fun getRestTimeToShopWorkBySchedule(listSchedule: List<Schedule>): Pair<Int, String> {

        val currentTime = getUtcCalendarInstance()
        val adaptedCurrentDay: Long = convertDayOfWeek(getUtcCalendarInstance().get(Calendar.DAY_OF_WEEK)).toLong()


        val formattedSchedules = mutableListOf<Schedule>()

        for (entry in listSchedule) {

            if (currentTime.timeInMillis >= entry.date_from
                    && currentTime.timeInMillis <= entry.date_to
                    && adaptedCurrentDay >= entry.day_from
                    && adaptedCurrentDay <= entry.day_to
            ) {

                formattedSchedules.add(entry)
            }
        }
        var textSchedule = ""
        var restTimePerDay = 0

        formattedSchedules.forEach() { entry ->

            val tz = TimeZone.getTimeZone("Europe/London")
            val scheduleFromGmtPlus3: Calendar = Calendar.getInstance(tz)
            scheduleFromGmtPlus3.timeInMillis = entry.time_from
            val scheduleFromInMinutesTo = scheduleFromGmtPlus3[Calendar.HOUR_OF_DAY] * 60 + scheduleFromGmtPlus3[Calendar.MINUTE]

            val scheduleToGmtPlus3: Calendar = Calendar.getInstance(tz)
            scheduleToGmtPlus3.timeInMillis = entry.time_to
            val scheduleToInMinutesTo = scheduleToGmtPlus3[Calendar.HOUR_OF_DAY] * 60 + scheduleToGmtPlus3[Calendar.MINUTE]

            val c: Calendar = Calendar.getInstance()
            val hourOfDay: Int = c.get(Calendar.HOUR_OF_DAY)
            val minute: Int = c.get(Calendar.MINUTE)
            val currentTimeInMinutes = hourOfDay * 60 + minute
            // schedules that are already over add nothing
            if (currentTimeInMinutes < scheduleToInMinutesTo) {
                // A shift from 09:00 (540) to 18:00 (1080): at 14:30 (870) it adds 1080 - 870 =
                // 210; at 08:00 it adds the full 540. At exactly 540 the else branch adds 540, the
                // same sum.
                if (currentTimeInMinutes > scheduleFromInMinutesTo) {
                    textSchedule = "$textSchedule${entry.toString()}\n"
                    restTimePerDay += scheduleToInMinutesTo - currentTimeInMinutes
                } else {
                    textSchedule = "$textSchedule${entry.toString()}\n"
                    restTimePerDay += scheduleToInMinutesTo - scheduleFromInMinutesTo
                }
            }
        }

        return Pair(restTimePerDay, textSchedule)
    }

    /**
     * Returns the first applying schedule in list order whose span holds the current local minute.
     * The range excludes the end: a shift ending 18:00 (1080) covers 540..1079, so 18:00 itself is
     * outside.
     */
    internal fun getCurrentSchedule(listSchedule: List<Schedule>): Schedule? {

        val currentTime = getUtcCalendarInstance()
        val adaptedCurrentDay: Long = convertDayOfWeek(getUtcCalendarInstance().get(Calendar.DAY_OF_WEEK)).toLong()

        listSchedule.forEach(){ entry -> Log.d("schedule", entry.toString())}

        // forEach is inline, so the return below leaves getCurrentSchedule itself, not just the
        // lambda.
        listSchedule.forEach() { entry ->

            if (currentTime.timeInMillis >= entry.date_from
                    && currentTime.timeInMillis <= entry.date_to
                    && adaptedCurrentDay >= entry.day_from
                    && adaptedCurrentDay <= entry.day_to
            ) {
                val tz = TimeZone.getTimeZone("Europe/London")
                val scheduleFromGmtPlus3: Calendar = Calendar.getInstance(tz)
                scheduleFromGmtPlus3.timeInMillis = entry.time_from
                val scheduleFromInMinutesTo = scheduleFromGmtPlus3[Calendar.HOUR_OF_DAY] * 60 + scheduleFromGmtPlus3[Calendar.MINUTE]

                val scheduleToGmtPlus3: Calendar = Calendar.getInstance(tz)
                scheduleToGmtPlus3.timeInMillis = entry.time_to
                val scheduleToInMinutesTo = scheduleToGmtPlus3[Calendar.HOUR_OF_DAY] * 60 + scheduleToGmtPlus3[Calendar.MINUTE]

                val c: Calendar = Calendar.getInstance()
                val hourOfDay: Int = c.get(Calendar.HOUR_OF_DAY)
                val minute: Int = c.get(Calendar.MINUTE)
                val currentTimeInMinutes = hourOfDay * 60 + minute

                if (currentTimeInMinutes in scheduleFromInMinutesTo..(scheduleToInMinutesTo - 1)) {
                    return entry
                }
            }
        }
        return null
    }

    internal fun checkNewDay(listAdFiles: List<AdFile>) {
        if (listAdFiles.isEmpty()) return

        // Only ads whose checkeForNewDay returns true are written back, through updateAdFileRow's
        // merge.
        listAdFiles.forEach() { adFile ->
            if (adFile.checkeForNewDay()) {
                updateAdFileRow(adFile)
            }
        }
    }

    /**
     * Gives the pause between ads: the free time left today divided by the showings still due. It
     * returns -1 when there are no ads, no schedule or no current schedule, and 0 when there is no
     * free time or nothing left to show.
     */
    internal fun calculateAdDelay(listAdFiles: List<AdFile>): Long {
        var restTime = 0 // Rest time in chart for today
        var totalShowTime = 0 // Sum of duration of all active reklama
        var totalBroadcastAmount = 0 // Sum of amount of display for all active reklama nowaday
        var delayBetweenAd: Long = 0

        _freeTime = 0
        _totalBroadcastAmount = 0
        _totalShowTime = 0
        _calendar = "недоступно"

        // Blocks the calling thread until the schedule query completes.
        val listSchedule = Database.roomDatabase.scheduleDAO.getListSchedule()
                .subscribeOn(Schedulers.io())
                .blockingGet()


        // Check or file list objects are not empty
        if (listAdFiles.isEmpty() || listSchedule.isEmpty()) {
            return -1
        }

        // Check if we can send reklama, where reklama calculate (today == true)
        // If we can — return schedule for current system time
        val currentSchedule = getCurrentSchedule(listSchedule)

        if (currentSchedule == null) {
            return -1
        } else {
            val (restTimeInMinutes, restTimeString) = getRestTimeToShopWorkBySchedule(listSchedule)

            val c: Calendar = Calendar.getInstance()
            val tz = TimeZone.getTimeZone("Europe/London")
            val scheduleFrom: Calendar = Calendar.getInstance(tz)

            // Это так, для себя
            val hh = c[Calendar.HOUR_OF_DAY]
            val mm = c[Calendar.MINUTE]
            val hsh = scheduleFrom[Calendar.HOUR_OF_DAY]
            val msh = scheduleFrom[Calendar.MINUTE]


            // Each ad counts the smaller of its remaining broadcasts and displayAmount. If
            // localBroadcasts exceeds broadcasts, that value is negative and lowers both sums.
            listAdFiles.forEach { adFile ->
                totalBroadcastAmount += min(adFile.broadcasts - adFile.localBroadcasts, adFile.displayAmount)
                totalShowTime += (adFile.duration * min(adFile.broadcasts - adFile.localBroadcasts, adFile.displayAmount)).toInt()
            }


            val ss = c[Calendar.SECOND]
            // Minutes are turned into seconds before the show time is taken off. With 210 min left
            // that is 12600; ad A (duration 30, broadcasts 10, local 4, displayAmount 5) counts 5
            // showings and 150, and ad B (broadcasts 8, local 8) counts 0. That leaves 12450 free,
            // so the delay is 12450 / 5 = 2490.
            restTime = restTimeInMinutes * 60 - totalShowTime
            _freeTime = restTime
            _totalBroadcastAmount = totalBroadcastAmount
            _totalShowTime = totalShowTime
            _calendar = "Расписание: ${restTimeString}" +
                          "Остаток рабочего дня: ${restTimeInMinutes}мин.\n"


            // Also guards the division below against a zero or negative divisor.
            if (restTime <= 0 || totalBroadcastAmount <= 0) {
                return (0).toLong()
            }

            // calculating delayBetweenAd
            delayBetweenAd = (restTime / totalBroadcastAmount).toLong()

            Log.d(TAG, "delayBetweenAd = $delayBetweenAd")
        }

        return delayBetweenAd
    }

    /**
     * Runs on io and sits in compositeDisposable, so a refresh or clearAdData issued first cancels
     * a pending increment.
     */
    fun increaseAmountDisplayForAdFile(fileId: Long) {
        compositeDisposable.add(
                Completable.create(AdFileDisplayIncrementer(fileId))
                        .subscribeOn(Schedulers.io())
                        .subscribe(AdFileDisplayNoOp, AdFileDisplayErrorLogger))

    }

    fun addInQueue(id:Long):Long{
            // The return inside also leaves addInQueue with the ad's duration; an id with no row
            // returns 0 and queues nothing.
            getAdFileById(id)?.also {
                it.adFromEventChannel = true
                queueAdsFiles.addFirst(it)
                return it.duration
            }
        return 0
    }

    fun getAdFileForShowing(adFile: AdFile): Single<File> {
        // Cold: the lookup runs per subscription. The doOnError steps log and run the handler, but
        // the error still reaches the subscriber.
        return Single.create<File>(AdFileFinder(adFile))
                .doOnError {
                    Log.e(TAG, "file ${adFile.getNameInMemory()} is not available")
                }
                .doOnError(AdFileLoadErrorHandler(adFile))
    }

    fun moveData(oldStoragePlace:String,newStoragePlace:String){
        val oldData = File(oldStoragePlace)
        // Copy before delete, so the old data is removed only after the copy call returns.
        // Existing files at the target are overwritten. A folder that is gone (clearAdData deletes
        // the ad folder) has nothing to move.
        if (oldData.exists()) oldData.copyRecursively(File(newStoragePlace), overwrite = true)
        // copyRecursively throws on failure by default, so a failed copy skips this delete and the
        // old data stays.
        recursiveDelete(oldData)
    }

    fun changeStoragePlace(newStoragePlace:String){
        // A plain string comparison, so the same folder spelled differently still counts as a
        // change and is moved.
        val rootFolder: String =  AD_FOLDER.parent
        if (rootFolder != newStoragePlace) {
            // Saved before the move so that initRoot, below, reads the new place.
            SettingsRepository.saveStoragePlace(newStoragePlace)
            // Only the ad and template folders move: the place may be filesDir, which holds more.
            moveData(AD_FOLDER.path, File(newStoragePlace, AD_FOLDER_NAME).path)
            moveData(TEMPLATE_FOLDER.path, File(newStoragePlace, TEMPLATE_FOLDER_NAME).path)
            // Points both folders at the new root and recreates them if the move left nothing
            // there.
            initRoot()
        }
    }

    fun changeReceiptFullScreen(isFullScreen:Boolean){
        SettingsRepository.saveReceiptFullScreen(isFullScreen)
        receiptFullScreen = isFullScreen
    }

    fun subscribeTemplate(): Flowable<File> = currentTemplate.toFlowable(BackpressureStrategy.LATEST)

    fun getTemplateFile(question: Question){
        // Runs on the caller's thread, with no subscribeOn. The result goes to currentTemplate;
        // the disposable joins questionnairesDisposable, so an empty question list or clearAdData
        // cancels it.
        Single.create<File>(TemplateFileSubscriber(question))
                .doOnError {
                    Log.e(TAG, "template ${question.id} is not available")
                }
                .doOnError(TemplateFileErrorHandler(question))
                .subscribe(TemplateFileCurrentSetter, TemplateFileErrorIgnorer).also {
                    questionnairesDisposable.add(it)
                }
    }
}
