/*
 * Keeps the display's events, questionnaires and receipt QR codes, and turns matching sales events
 * into on-screen questionnaires or ad runs, one at a time. refreshEvents downloads the event list
 * into Room and preloads each event's content. searchEvent and its private overload match an event
 * against a check line and push it, with its evaluation object, into the queue held by
 * queueEventSubject. The init pipeline takes one queued event whenever eventBlockSubject is false,
 * raises the block and runs callEvent; its timers or completeQuestionnaire lower the block again.
 * eventQR waits for the same block to be free before showing a QR code, and the subscribe methods
 * expose the relays to observers as deduplicated Flowables.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.getUtcTimeInMillis
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.extensions.runOnIoThread
import ru.wellalix.customerdisplay.interactors.AdProvider
import ru.wellalix.customerdisplay.interactors.GenerateQRInteractor
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.model.entities.Content
import ru.wellalix.customerdisplay.model.entities.Event
import ru.wellalix.customerdisplay.model.entities.EventCheckName
import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.EvaluationObject
import ru.wellalix.customerdisplay.model.pojo.EventsRequest
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.model.pojo.ReceiptQR
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService
import ru.wellalix.customerdisplay.ui.debug.CustomDelay

object EventsRepository {

    private const val TAG = "EventsRepository"
    /**
     * Pause in milliseconds (30 s) before each retry after an error or a failed content load.
     */
    private const val ERROR_DELAY_TIME = 30000L

    /**
     * Questions of the current questionnaire, published by launchQuestionnaire; each relay replays
     * its latest value to new subscribers.
     */
    private val questionnaireSubject = BehaviorRelay.create<List<Question>>()
    internal val qrReceiptSubject = BehaviorRelay.create<ReceiptQR>()
    internal val qrReceiptStateSubject = BehaviorRelay.createDefault(false)
    private val questionnaireStateSubject = BehaviorRelay.createDefault(false)
    private val questionnaireIsADStateSubject = BehaviorRelay.createDefault(false)
    /**
     * Holds only the refreshEvents chain and is cleared at the start of each refresh, so a new
     * download replaces a running one.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds event searches and running event timers; clearing it in resetEvents disposes them, and
     * their doOnDispose handlers release the block.
     */
    private val eventDisposable = CompositeDisposable()
    /**
     * Holds the QR display chain; the init pipeline clears it before starting each event, so a
     * starting event ends a visible QR code.
     */
    internal val qrCodeDisposable = CompositeDisposable()
    /**
     * Holds only the init pipeline and is not cleared anywhere in this object.
     */
    private val queueDisposable = CompositeDisposable()

    /**
     * The relay keeps one mutable queue. Producers add to it and accept the same instance again,
     * and that re-emission is what wakes the combineLatest pipeline.
     */
    internal val queueEventSubject = BehaviorRelay.createDefault<Queue<Pair<Event, EvaluationObject>>>(ConcurrentLinkedQueue())
    /**
     * True while an event's content is on screen; it gates both the queue pipeline and eventQR.
     */
    internal val eventBlockSubject = BehaviorRelay.createDefault(false)

    /**
     * Runs once, when the object is first used. combineLatest re-evaluates whenever either relay
     * emits, so a newly queued event starts at once if the block is free, or as soon as the block
     * drops back to false.
     */
    init {
        Flowables.combineLatest(
            queueEventSubject.toFlowable(BackpressureStrategy.LATEST),
            eventBlockSubject.toFlowable(BackpressureStrategy.LATEST))
            .filter { it.first.isNotEmpty() && !it.second } //inQueue not empty and eventBlock false
            .map {
                qrCodeDisposable.clear()
                // Raising the block here makes combineLatest emit again with the flag true, which
                // the filter rejects, so only one event runs at a time.
                eventBlockSubject.accept(true)
                // poll removes the head of the queue; the filter above ensures the queue is not
                // empty.
                it.first.poll() } // poll inQueue
            .doOnNext{ callEvent(it.first, it.second) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, {
                Log.e(TAG, Log.getStackTraceString(it))
                logException(this, it)
            })
            .addTo(queueDisposable)
    }

    /**
     * The offline check blocks the calling thread until the shop repository answers.
     */
    fun refreshEvents() {
        if (ShopRepository.isOffline()
                .subscribeOn(Schedulers.io())
                .blockingGet()) {
            return
        }

        // Cancels a refresh still in progress before deciding whether to start a new one; on a
        // locked device no refresh is left running.
        compositeDisposable.clear()
        if (SettingsRepository.getIsLocked()) {
            return
        }

        RetrofitService.service.getEvents(getUtcTimeInMillis())
            .flatMap {
                // A failed operation yields a single false, which makes the final check schedule
                // another refresh.
                if (!it.operation.isSuccessful()) {
                    return@flatMap Observable.just(false)
                }
                SendDeviceStatusReportInteractor.updateTimer()
                // Stored events, event ads and questionnaires not tied to a shown ad are dropped
                // only after a successful response, so a failed request keeps the old data.
                clearEvents()
                clearQuestionnaires()
                clearEventAdList()
                // Each event's content is loaded in turn. An event whose content type is neither
                // of the two below yields false, which the final check also treats as a failed
                // load.
                return@flatMap Observable.fromIterable(insertEventsToDatabase(it))
                    .flatMapSingle {
                        if (it.content.type == "advertising_material") {
                            return@flatMapSingle getAdvertisingMaterial(it.content)
                        }
                        if (it.content.type == "questionnaire") {
                            return@flatMapSingle getQuestionnaire(it.content.id)
                        }
                        return@flatMapSingle Single.just(false)
                    }
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .retry { error ->
                logException(this@EventsRepository, error)
                // Any error sleeps the io thread for 30 s and resubscribes from the getEvents
                // request, with no retry limit.
                Thread.sleep(ERROR_DELAY_TIME)
                return@retry true
            }
            .subscribe({
                // Example: content results [true, false] hold a false, so after 30 s the whole
                // refresh runs again; that run also clears compositeDisposable, which holds this
                // chain.
                if (it.contains(false)) {
                    // Если не удалось загрузка контента, обновление перезапускается.
                    Thread.sleep(ERROR_DELAY_TIME)
                    refreshEvents()
                }
            }, {
                Log.e(TAG, Log.getStackTraceString(it))
                logException(this@EventsRepository, it)
            }).addTo(compositeDisposable)
    }

    /**
     * Inserts the events one by one through the DAO and returns the same list, so the caller can
     * load each event's content.
     */
    internal fun insertEventsToDatabase(response: EventsRequest.Response): List<Event> {
        response.events.forEach {
            Database.roomDatabase.getEventsDao().insert(it)
        }
        return response.events
    }

    internal fun getAdvertisingMaterial(content: Content): Single<Boolean> {
        return AdRepository.loadEventAd(content)
    }

    /**
     * Emits false when the server reports failure. Otherwise it tags every question with the
     * questionnaire id, so callEvent can later find them by getQuestionnaireById, and emits the
     * result of insertAll.
     */
    internal fun getQuestionnaire(id: Int): Single<Any> {
        return RetrofitService.service.getQuestionnaire(id)
            .flatMap {
                if (!it.operation.isSuccessful()) {
                    return@flatMap Single.just(false)
                }
                return@flatMap Single.just(it.questions)
                    .map {
                        it.forEach { question: Question ->
                            question.idQuestionnaire = id
                        }
                        Database.roomDatabase.getQuestionnaireDAO().insertAll(it)
                    }
            }
            .retry { error ->
                logException(this@EventsRepository, error)
                // As in refreshEvents, network or database errors are retried every 30 s with no
                // limit.
                Thread.sleep(ERROR_DELAY_TIME)
                return@retry true
            }
    }

    internal fun clearEvents() {
        Database.roomDatabase.getEventsDao().clear()
    }

    /**
     * Keeps only questionnaires whose id matches the fileId of an ad in the list to show. Example:
     * ads with fileIds 7 and 9 keep questionnaires 7 and 9 and delete questionnaire 12. Both DAO
     * reads block the current thread.
     */
    internal fun clearQuestionnaires() {
        val ads = Database.roomDatabase
            .getAdDao()
            .getAdListToShow()
            .blockingGet()

        Database.roomDatabase.getQuestionnaireDAO()
            .getQuestionnaires()
            .blockingFirst()
            .forEach {
                if (!ads.map { it.fileId }.contains(it.idQuestionnaire.toLong())) {
                    Database.roomDatabase.getQuestionnaireDAO().delete(it)
                }
            }
    }

    internal fun clearEventAdList() {
        AdRepository.clearEventAdList()
    }

    /**
     * A line with action "added" is matched by its item code; any other action falls back to the
     * given event type.
     */
    fun searchEvent(eventType: String, checkLine: CheckLine) {
        if (checkLine.action == "added")
            searchEvent(checkLine)
        else
            searchEvent(eventType, checkLine.evaluationObject)
    }

    /**
     * Takes the first stored event whose event field equals eventType; if none matches, the Maybe
     * completes and nothing is queued.
     */
    fun searchEvent(eventType: String, evaluationObject: EvaluationObject) {
        getEventsList()
            .flatMapObservable {
                Observable.fromIterable(it)
                    .filter { it.event == eventType }
            }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Adding to the held queue and re-accepting the same instance makes combineLatest
                // see the new element.
                queueEventSubject.value?.apply {
                    add(Pair(it, evaluationObject))
                    queueEventSubject.accept(this)
                }
            },
            {
                Log.e(TAG, Log.getStackTraceString(it))
                logException(this@EventsRepository, it)
            }
            )
            .addTo(eventDisposable)
    }

    /**
     * Runs on the io thread from the queue pipeline with the block already raised. Every branch
     * must eventually set the block back to false, or the queue stalls.
     */
    internal fun callEvent(event: Event, evaluationObject: EvaluationObject) {
        when (event.content.type) {
            // если опрос
            "questionnaire" -> {
                Maybe.just(event.content)
                    .map {
                        val questionnaire: List<Question> = Database.roomDatabase
                            .getQuestionnaireDAO()
                            .getQuestionnaireById(it.id)
                            .blockingGet()
                        // Each question receives the part of the evaluation object that its
                        // presentation names; a question with any other presentation keeps its
                        // current item.
                        questionnaire.forEach {
                            when(it.evaluationObjectPresentation) {
                                "receipt" -> it.evaluationObjectItem = evaluationObject.receipt
                                "cashbox" -> it.evaluationObjectItem = evaluationObject.cashbox
                                "seller" -> it.evaluationObjectItem = evaluationObject.seller
                            }
                        }
                        // The questionnaire is shown at once; the delay below only decides when it
                        // is taken down, after the content's duration in seconds.
                        launchQuestionnaire(questionnaire)
                        it
                    }
                    .flatMap { content ->
                        Maybe.just(content)
                            .delay(content.duration.toLong(), TimeUnit.SECONDS)
                    }
                    // A questionnaire completed early has released the block; its timer then ends
                    // without touching the next event.
                    .takeUntil(eventBlockSubject.filter { !it }.firstElement())
                    .doOnDispose { eventBlockSubject.accept(false) }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            // The timer ran out before completeQuestionnaire was called, so the
                            // questionnaire is hidden and the block is freed for the next event.
                            stopQuestionnaire()
                            eventBlockSubject.accept(false)
                        }, {
                            eventBlockSubject.accept(false)
                            Log.e(TAG, Log.getStackTraceString(it))
                            logException(this@EventsRepository, it)
                        }
                    )
                    .addTo(eventDisposable)
            }
            // если рекламная кампания
            "advertising_material" -> {
                Maybe.just(event.content)
                    .map {
                        stopQuestionnaire()
                        // Hides any visible questionnaire, starts the ad and returns the number of
                        // seconds the block stays raised.
                        return@map AdProvider.runEventAd(it.id.toLong())
                    }
                    .flatMap { timeout ->
                        Maybe.just(timeout).delay(timeout, TimeUnit.SECONDS)
                    }
                    .doOnDispose { eventBlockSubject.accept(false) }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            // The ad's time has passed, so the next queued event may start.
                            eventBlockSubject.accept(false)
                        },
                        {
                            eventBlockSubject.accept(false)
                            Log.e(TAG, Log.getStackTraceString(it))
                            logException(this@EventsRepository, it)
                        }
                    )
                    .addTo(eventDisposable)
            }

            else -> {
                // Content types without a handler release the block at once, so the next queued
                // event is not held up.
                eventBlockSubject.accept(false)
            }
        }
    }

    fun launchQuestionnaire(questionnaire: List<Question>, isAD: Boolean = false) {
        // The ad flag and the questions are set before availability turns true, so a subscriber
        // reacting to availability finds both already current.
        questionnaireIsADStateSubject.accept(isAD)
        questionnaireSubject.accept(questionnaire)
        questionnaireStateSubject.accept(true)
    }

    fun stopQuestionnaire(isAD: Boolean = false){
        if (isAD) {
            // With isAD set, a questionnaire is closed only if it was launched as an ad
            // questionnaire.
            if(questionnaireIsADStateSubject.value != true) {
               //пришло событие с рекламой при отсутствии опроса с рекламой
                // ничего не делаем
                return
            }
        }
        // Only lowers availability; the event block stays as it is.
        if (questionnaireStateSubject.value == true) {
            questionnaireStateSubject.accept(false)
        }
    }

    /**
     * Matches the line by item code first, then by item type code. If neither yields events, it
     * queues the RECEIPT_MODIFIED event instead, and the filter below drops the empty result.
     */
    private fun searchEvent(checkLine: CheckLine) {
        getEventsList()
            .flatMap { listEvent ->
                return@flatMap selectionEvent(ArrayList(listEvent), checkLine.itemCode, "item")
                    .flatMap { listSearchEvent ->
                        if (!listSearchEvent.isEmpty()) {
                            return@flatMap Single.just(listSearchEvent)
                        } else {
                            // This search receives listEvent itself, while the item search above
                            // used a copy.
                            return@flatMap selectionEvent(listEvent, checkLine.itemTypeCode, "group_item")
                        }
                    }
                    .map { listSearchEvent ->
                        if (listSearchEvent.isEmpty()) {
                            searchEvent(EventCheckName.RECEIPT_MODIFIED.value, checkLine.evaluationObject)
                        }
                        return@map listSearchEvent
                    }
                    .filter { listSearchEvent ->
                        !listSearchEvent.isEmpty()
                    }
                    .map { listSearchEvent ->
                        listSearchEvent.first()
                    }
                    .flatMapSingle {
                        // Example: when two events match, only the first is queued, paired with
                        // this line's evaluation object.
                        return@flatMapSingle Single.just(Pair(it,checkLine.evaluationObject))
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({
                queueEventSubject.value?.apply {
                    add(Pair(it.first,it.second))
                    queueEventSubject.accept(this)
                }
            },
            {
                // Errors here are logged only and are not passed to logException.
                Log.e(TAG, Log.getStackTraceString(it))
            }
            )
            .addTo(eventDisposable)
    }

    /**
     * Returns the events whose filter has the given objectType, whose prefix occurs anywhere in
     * code, and whose code with every occurrence of that prefix removed parses to an integer
     * within the event's range.
     */
    internal fun selectionEvent(
        eventsList: List<Event>,
        code: String,
        type: String)
    : Single<List<Event>> {
        // tmpCode carries the stripped code from map to the range filter; fromIterable runs
        // synchronously, so each event passes both steps before the next one enters. Example: code
        // "X5AB7" with prefix "AB" becomes "X57", toIntOrNull gives null, and null is in no range.
        var tmpCode: String = code
        return Observable.fromIterable(eventsList)
            .filter { it.itemFilter.objectType == type }
            .filter { code.contains(it.itemFilter.codePrefix) }
            .map{
                // Each event strips its own prefix from the code. With code "AB123", prefix "AB"
                // and range 100..200, tmpCode becomes "123" and the event passes. If non-digits
                // remain, the event does not match.
                tmpCode = code.replace(it.itemFilter.codePrefix, "")
                it
            }
            .filter { tmpCode.toIntOrNull() in it.itemFilter.lowerRangeLimit..it.itemFilter.upperRangeLimit }
            .toList()
    }

    /**
     * Each subscribe method turns a relay into a Flowable that keeps only the newest value under
     * backpressure and skips a value equal to the one before; the relay's current value arrives
     * first on subscribe.
     */
    fun subscribeQuestionnaire(): Flowable<List<Question>> =
        questionnaireSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    fun subscribeEventBlock(): Flowable<Boolean> =
        eventBlockSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    fun subscribeQuestionnaireAvailability(): Flowable<Boolean> =
        questionnaireStateSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    fun subscribeQuestionnaireIsAd(): Flowable<Boolean> =
        questionnaireIsADStateSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    fun subscribeQRReceipt(): Flowable<ReceiptQR> =
        qrReceiptSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    fun subscribeQRReceiptState(): Flowable<Boolean> =
        qrReceiptStateSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()

    /**
     * Does nothing unless a questionnaire is showing. Releasing the block lets the next queued
     * event start, and for an ad questionnaire CustomDelay is also advanced.
     */
    fun completeQuestionnaire() {
        if (questionnaireStateSubject.value == true) {
            questionnaireStateSubject.accept(false)
            eventBlockSubject.accept(false)
            if (questionnaireIsADStateSubject.value == true) {
                CustomDelay.callNext()
            }
        }
    }

    private fun getEventsList(): Single<List<Event>> {
        // Reads all stored events through the DAO as a Single for the search chains.
        return Database.roomDatabase.getEventsDao().allEvents as Single<List<Event>>
    }

    /**
     * Cancels running searches, event timers and the QR display, replaces the queue with an empty
     * one and frees the block.
     */
    fun resetEvents() {
        eventDisposable.clear()
        qrCodeDisposable.clear()
        queueEventSubject.accept(ConcurrentLinkedQueue())
        eventBlockSubject.accept(false)
    }

    /**
     * firstOrError takes the first false value of the block. The relay replays it at once when no
     * event is running; otherwise the QR code waits until the current event ends.
     */
    fun eventQR(qrData: ReceiptQR) {
        //проверка на наличие видидмой рекламы
        eventBlockSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .filter { !it }
            .firstOrError()
            .flatMap {
                //генерация qr-кода
                GenerateQRInteractor(qrData.qr_data).encode()
            }
            .doOnSuccess {
                // The bitmap is stored on the given object before it is published, so observers
                // receive qrData with its image.
                qrData.qrBitmap = it
                qrReceiptSubject.accept(qrData)
                qrReceiptStateSubject.accept(true)
            }
            .delay(qrData.duration, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .doOnDispose { qrReceiptStateSubject.accept(false) }
            .subscribe({
                    // The QR code is hidden after its duration in seconds, on error, or when the
                    // chain is disposed by a starting event or by resetEvents.
                    qrReceiptStateSubject.accept(false)
            },{
                qrReceiptStateSubject.accept(false)
            }).addTo(qrCodeDisposable)
    }

    fun clearData() {
        // Deletes every questionnaire on a background thread; events and ads stay as they are.
        runOnIoThread {
            Database.roomDatabase.getQuestionnaireDAO().clear()
        }
    }
}
