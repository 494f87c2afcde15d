/*
 * Presenter that feeds a ReceiptView from driver commands, settings, ad, check, questionnaire and
 * QR streams. Streams that produce state start in init, are kept in dataCompositeDisposable and
 * push into BehaviorRelays. Because those relays replay their latest value, a view bound later
 * still gets the current state. Streams that drive the view start in bind and are kept in
 * viewCompositeDisposable. Receipt text visibility is a small timer state machine held in
 * receiptTextTime, and the questionnaire is a stack that is popped one question at a time as
 * answers arrive.
 */
package ru.wellalix.customerdisplay.ui.receipt

import android.app.ActivityManager
import android.content.Context
import android.graphics.drawable.Drawable

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Stack
import java.util.concurrent.TimeUnit

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.interactors.AdProvider
import ru.wellalix.customerdisplay.interactors.BackgroundImageInteractor
import ru.wellalix.customerdisplay.interactors.DriverCommandInteractor
import ru.wellalix.customerdisplay.model.entities.Check
import ru.wellalix.customerdisplay.model.entities.Command
import ru.wellalix.customerdisplay.model.pojo.Question
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class ReceiptPresenter : BasePresenter<ReceiptView>() {
	
	private val driverCommandInteractor = DriverCommandInteractor()
	private val backgroundImageInteractor = BackgroundImageInteractor()
	
	private val commandSubject = BehaviorRelay.create<Command>()
	private val backgroundImageSubject = BehaviorRelay.create<Drawable>()
	/**
	 * The default value lets combineLatest on this relay emit as soon as the view binds, before
	 * the settings stream has delivered a mode.
	 */
	private val receiptModeSubject: BehaviorRelay<Int> = BehaviorRelay.createDefault(SettingsRepository.RECEIPT_MODE_TEXT_ABOVE_ADVERTISING)
	private val receiptTextSubject = BehaviorRelay.createDefault("")
	private val receiptTextVisibilitySubject = BehaviorRelay.createDefault(STATE_RECEIPT_TEXT_INVISIBLE)
	/**
	 * Timer state for the receipt text: -1 means hidden, 0 means shown with no timeout, and a
	 * positive value is the number of seconds until the text is hidden.
	 */
	private val receiptTextTime = BehaviorRelay.createDefault(-1L)
	private val adFileSubject = BehaviorRelay.create<File>()
	private val templateFileSubject = BehaviorRelay.create<File>()
	private val adStateSubject: BehaviorRelay<Int> = BehaviorRelay.create()
	/**
	 * Questions are pushed in reverse order, so the first question of the questionnaire is on top.
	 */
	private val questionsStack = Stack<Question>()
	
	private val adProvider = AdProvider()


	/**
	 * Total question count. popQuestion uses it to compute the 1-based position shown to the view,
	 * and it is reset to 0 when the stack runs out.
	 */
	private var sizeQuestionnaire: Int = 0
	/**
	 * Last popped question. Both answerTheQuestion overloads record their answer against it.
	 */
	private var question: Question? = null

	/**
	 * Producer streams run from construction, independently of whether a view is bound.
	 */
	init {
		subscribeData()
	}
	
	override fun bind(view: ReceiptView) {
		super.bind(view)
		subscribeView()
	}
	
	private fun subscribeData() {
		subscribeCommandData()
		subscribeReceiveBackgroundImage()
		subscribeReceiptMode()
		subscribeAdFiles()
		subscribeAdAvailability()
		
		subscribeFullScreen()
	}
	
	private fun subscribeView() {
		subscribeCommand()
		startHidingSystemBars()
		subscribeBackgroundImage()
		subscribeReceiptModeAndVisibilitySubject()
		subscribeReceiptText()
		subscribeCheck()
		subscribeReceiptTextVisibility()
		subscribeAdFileToShow()
		subscribeAdFileState()
		subscribeTemplateFiles()
		subscribeTemplateFileToShow()
		subscribeQuestionnaireState()
		subscribeQuestionnaire()
		subscribeQRBitmap()
		subscribeQRBitmapState()
	}
	
	/**
	 * The view first gets beforeEndOfAdFile for the new file, then updateAdFile 300 ms later, on
	 * the main thread both times. Ad report updating is tied to the lifetime of this view
	 * subscription.
	 */
	private fun subscribeAdFileToShow() {
		adFileSubject.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnNext {
				view?.beforeEndOfAdFile()
			}
			.observeOn(Schedulers.io())
			.delay(300, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { adProvider.startAdReportUpdating() }
			.doOnDispose { adProvider.stopAdReportUpdating() }
			.subscribe {
				view?.updateAdFile(it)
				// Each ad file shown while files info is enabled starts one more filesInfoMonitor
				// subscription.
				if (isEnableFilesInfo) filesInfoMonitor()
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeTemplateFileToShow() {
		templateFileSubject.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateTemplateFile(it)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * A positive value marks the text visible and schedules a check that many seconds later;
	 * switchMap cancels a pending timer when a new value arrives. When the check finds the value
	 * still positive, it writes -1, and the resulting emission makes the subscriber mark the text
	 * invisible. A value of 0 passes straight through and marks the text visible. Example:
	 * SHOW_TEXT sets 10, so the text is visible at once; 10 s later -1 is written and it is
	 * hidden. The timer branch emits Unit, which the Long check at the subscriber ignores.
	 */
	private fun subscribeReceiptTextVisibility() {
		receiptTextTime
			.toFlowable(BackpressureStrategy.LATEST)
			.switchMap {
				if (it > 0) {
					receiptTextVisibilitySubject.accept(STATE_RECEIPT_TEXT_VISIBLE)
					Flowable.just(Unit)
						.delay(it, TimeUnit.SECONDS)
						.map {
							if (receiptTextTime.value!! > 0) {
								receiptTextTime.accept(-1L)
							}
							Unit
						}
				} else {
					Flowable.just(it)
				}
			}
			.subscribeOn(Schedulers.io())
			.doOnError { logException(this@ReceiptPresenter, it) }
			.subscribe {
				if (it is Long) {
					receiptTextVisibilitySubject.accept(if (it == 0L) STATE_RECEIPT_TEXT_VISIBLE else STATE_RECEIPT_TEXT_INVISIBLE)
				}
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * Turns the availability flag into the STATE_AD_* constants and stores it in adStateSubject
	 * for later view binding.
	 */
	private fun subscribeAdAvailability() {
		adProvider.subscribeAdAvailability()
			.map {
				if (it) STATE_AD_VISIBLE else STATE_AD_INVISIBLE
			}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(adStateSubject)
			.addTo(dataCompositeDisposable)
	}
	
	private fun subscribeAdFileState() {
		adStateSubject.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateAdVisibility(it == STATE_AD_VISIBLE)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * The side effects run in map on the io thread. When the questionnaire is disabled, ads are
	 * restarted and pending questions are dropped. When it is enabled and the second flag is
	 * false, ads are stopped. When it is enabled and the flag is true, ads keep running. Only the
	 * enabled flag reaches the view.
	 */
	private fun subscribeQuestionnaireState() {
		Flowables.combineLatest(
			EventsRepository.subscribeQuestionnaireAvailability(),
			EventsRepository.subscribeQuestionnaireIsAd()
		)
			.subscribeOn(Schedulers.io())
			.map {
				val (isQuestionnaireEnabled, isNeedToStopAds) = it
				if (!isQuestionnaireEnabled) {
					adProvider.startAds()
					questionsStack.clear()
				} else if (!isNeedToStopAds) {
					adProvider.stopAds()
				}
				isQuestionnaireEnabled
			}
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateQuestionnaireVisibility(it)
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeAdFiles() {
		adProvider.subscribeAd()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(adFileSubject)
			.addTo(dataCompositeDisposable)
	}
	
	private fun subscribeTemplateFiles() {
		AdRepository.subscribeTemplate()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(templateFileSubject)
			.addTo(dataCompositeDisposable)
	}
	
	private fun subscribeReceiptText() {
		receiptTextSubject
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateReceiptText(it)
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeCheck() {
		Check.subscribeCheck()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateReceipt(it.lines(), it.header, it.subHeader, it.footer, it.subFooter)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * Example: questions [A, B, C] are pushed reversed, so A is on top, the size is 3, and
	 * popQuestion shows A as 1 of 3. The report is started only for a non-empty list; an empty
	 * list goes straight to completion in popQuestion.
	 */
	private fun subscribeQuestionnaire() {
		EventsRepository.subscribeQuestionnaire()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				questionsStack.clear()
				questionsStack.addAll(it.reversed())
				sizeQuestionnaire = it.size
				when (sizeQuestionnaire) {
					0 -> {}
					else -> { QuestionnaireReportRepository.startQuestionnaire(it.first().idQuestionnaire) }
				}
				
				popQuestion()
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * The position is computed after the pop: with 3 questions, popping A leaves 2 on the stack,
	 * so the view gets 3 - 2 = 1. When the stack is empty, the count is reset, the view is
	 * cleared, and both the event and the report are completed.
	 */
	private fun popQuestion() {
		if (questionsStack.empty().not()) {
			val question = questionsStack.pop()
			if (question != null) {
				this.question = question
				if (question.isUseTemplate) {
					AdRepository.getTemplateFile(question)
				}
				view?.updateQuestionnaire(question, sizeQuestionnaire, sizeQuestionnaire - questionsStack.size)
			}
		} else {
			sizeQuestionnaire = 0
			view?.clearQuestionnaire()
			EventsRepository.completeQuestionnaire()
			QuestionnaireReportRepository.onCompleteQuestionnaire()
		}
	}
	
	/**
	 * Nothing happens if no question has been popped yet. Otherwise the next question, or
	 * completion, follows 500 ms after the answer is recorded.
	 */
	fun answerTheQuestion(answerId: String) {
		question?.let {
			//Записываем отчет
			QuestionnaireReportRepository.updateAnswerReport(it, answerId)
			//Задержка для перехода на следующий вопрос
			Observable.timer(500, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					popQuestion()
				}.addTo(viewCompositeDisposable)
		}
	}
	
	fun answerTheQuestion(answerIndex: Int) {
		question?.run {
			// answerIndex is 1-based: 1 selects answers[0]. A value outside 1..answers.size
			// throws.
			val answerId = this.answers[answerIndex - 1].id
			//Записываем отчет
			QuestionnaireReportRepository.updateAnswerReport(this, answerId)
			//Задержка для перехода на следующий вопрос
			Observable.timer(500, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					popQuestion()
				}.addTo(viewCompositeDisposable)
		}
	}

	/**
	 * Emits only after the event block stream has emitted, since the two relays already hold
	 * defaults. Every change in any of the three inputs re-sends all three values to the view.
	 */
	private fun subscribeFullScreen() {
		val receiptModeSubject = receiptModeSubject.toFlowable(BackpressureStrategy.LATEST)
		val receiptTextVisibilitySubject = receiptTextVisibilitySubject.toFlowable(BackpressureStrategy.LATEST)
		
		Flowables.combineLatest(
			receiptModeSubject,
			receiptTextVisibilitySubject,
			EventsRepository.subscribeEventBlock()
		)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.eventSubjectBlockChange(it.first, it.second == STATE_RECEIPT_TEXT_VISIBLE, it.third)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * Emits as soon as the view binds, because both relays have default values, and again on each
	 * change of mode or text visibility.
	 */
	private fun subscribeReceiptModeAndVisibilitySubject() {
		val receiptModeSubject = receiptModeSubject.toFlowable(BackpressureStrategy.LATEST)
		val receiptTextVisibilitySubject = receiptTextVisibilitySubject.toFlowable(BackpressureStrategy.LATEST)
		
		Flowables.combineLatest(
			receiptModeSubject,
			receiptTextVisibilitySubject
		)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateReceiptMode(it.first, it.second == STATE_RECEIPT_TEXT_VISIBLE)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * Hides the bars 1 s after binding and then every 3 s for as long as the view subscription
	 * lives.
	 */
	private fun startHidingSystemBars() {
		Flowable.interval(HIDING_SYSTEM_BARS_INITIAL_DELAY, HIDING_SYSTEM_BARS_INTERVAL, TimeUnit.SECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.hideSystemBars()
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeBackgroundImage() {
		backgroundImageSubject
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateBackgroundImage(it)
			}
			.addTo(viewCompositeDisposable)
	}
	
	/**
	 * Emissions without a bitmap are ignored.
	 */
	private fun subscribeQRBitmap() {
		EventsRepository.subscribeQRReceipt()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				it.qrBitmap?.let{ bitmap ->
					view?.showQRCode(it.header, bitmap)
				}
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeQRBitmapState() {
		EventsRepository.subscribeQRReceiptState()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.setIsQRCodeVisible(it)
				// Ad report updating is paused while the QR code is visible and resumed when it is
				// hidden.
				if (it) adProvider.stopAdReportUpdating() else adProvider.startAdReportUpdating()
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeCommand() {
		// The comparator returns true for repeats, which drops them. A repeated command is
		// therefore dropped unless it is SHOW_TEXT, so repeated text updates always get through.
		commandSubject.distinctUntilChanged { previous, current ->
			previous == current  && current != Command.SHOW_TEXT
		}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				when (it) {
					Command.SHOW_TEXT -> {
						receiptTextSubject.accept(it.receiptText)
						// Restarts the 10 s hide countdown in subscribeReceiptTextVisibility.
						receiptTextTime.accept(DELAY_BEFORE_HIDE)
					}
					Command.CLEAR_SCREEN -> {
						receiptTextTime.accept(-1L)
						view?.clearReceipt()
					}
					Command.SET_ADVANCED_MODE -> view?.clearReceipt()
					// Zero keeps the text visible with no timeout while the check is open.
					Command.EVENT_OPEN_CHECK -> { receiptTextTime.accept(0L) }
					Command.EVENT_CHECK -> {
						// The relay always has a value because of its default. A check event
						// restarts the 10 s countdown only when the text is not hidden (value -1),
						// so it never reveals hidden text.
						if (receiptTextTime.value!! >= 0) {
							receiptTextTime.accept(DELAY_BEFORE_HIDE)
						}
					}
					else -> {}
				}
			}
			.addTo(viewCompositeDisposable)
	}
	
	private fun subscribeReceiveBackgroundImage() {
		backgroundImageInteractor
			.getImage()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ drawable ->
				backgroundImageSubject.accept(drawable)
			}, { throwable ->
				logException(this@ReceiptPresenter, throwable)
			})
			.addTo(dataCompositeDisposable)
	}
	
	private fun subscribeCommandData() {
		driverCommandInteractor
			.getDriverCommands()
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(commandSubject)
			.addTo(dataCompositeDisposable)
	}
	
	/**
	 * Errors are logged, and receiptModeSubject keeps its last mode.
	 */
	private fun subscribeReceiptMode() =
		SettingsRepository
			.subscribeReceiptMode()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				receiptModeSubject.accept(it)
			}, { throwable ->
				logException(this@ReceiptPresenter, throwable)
			})
			.addTo(dataCompositeDisposable)
	
	fun initDebug(url: String, duration: Long) {
		AdRepository.loadAdFileForDebug(url, duration)
	}

	private var isVisibleDebugButtons = true
	/**
	 * The first call passes true to the view; each call then flips the value for the next one.
	 */
	fun changeVisibilityDebugButtons() {
		view?.showDebugTools(isVisibleDebugButtons)
		isVisibleDebugButtons = !isVisibleDebugButtons
	}

	private var isEnableFilesInfo = false
	fun enableFilesInfo(isEnable: Boolean) {
		isEnableFilesInfo = isEnable
	}

	/**
	 * Builds a text from AdRepository's schedule fields, with the show time and free time divided
	 * by 60 for the minute labels (for example 3600 gives 60). It then lists the ad files numbered
	 * from 1. distinctUntilChanged skips rebuilding for an unchanged list.
	 */
	private fun filesInfoMonitor() {
		AdRepository.adsFiles
			.distinctUntilChanged()
			.map {
				val stringBuilder = StringBuilder()
				stringBuilder.append(AdRepository._calendar)
				stringBuilder.append("Задержка ${AdRepository._delayBetweenAd}\n")
				stringBuilder.append("Всего: показов ${AdRepository._totalBroadcastAmount} время ${AdRepository._totalShowTime/60}мин. Свободное время ${AdRepository._freeTime/60}мин\n\n")
				for ((index, item) in it.withIndex()) {
					stringBuilder.append("Файл №${index+1} - ${item.description}\n")
				}
				stringBuilder
			}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				view?.updateFilesInfo(it.toString())
			}
			.addTo(dataCompositeDisposable)
	}

	/**
	 * Polls memory every second and sends two numbers in MB: the process PSS, which is totalPss in
	 * kB divided by 1024, and that value subtracted from the smaller of the VM max heap and the
	 * system's available memory. Example: max heap 512 MB, available 1 GB and PSS 102400 kB give
	 * 100 and 412.
	 */
	fun memoryUsageMonitor() {
		val activityManager = CDApp.customerDisplayApp.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		val runningAppProcesses = activityManager.runningAppProcesses
		// Only the first running process is monitored
		for (item in runningAppProcesses) {
			val pid = intArrayOf(item.pid)
			Observable.interval(1, TimeUnit.SECONDS)
				.flatMap {
					// Миниум свободной памяти
					val memoryInfo = ActivityManager.MemoryInfo()
					activityManager.getMemoryInfo(memoryInfo)
					// App Memory
					val memoryInfos = activityManager.getProcessMemoryInfo(pid)
					val value = memoryInfos[0]
					val totalPss = value.totalPss.toLong() / 1024
					// App Free Heap Memory
					val appHeap = (Math.min(Runtime.getRuntime().maxMemory(), memoryInfo.availMem) / (1024 * 1024) - totalPss)
					Observable.just(Pair(totalPss, appHeap))
				}
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					view?.updateMemoryIndicators(it.first, it.second)
				}
				.addTo(viewCompositeDisposable)
			break
		}
	}

	/**
	 * A string with zero or one newline is returned unchanged. Otherwise the result starts just
	 * after the second-to-last newline. Example: "a\nb\nc" has its last newline at 3 and the
	 * previous one at 1, so the result is "b\nc". With a trailing newline, "a\nb\n" gives "b\n".
	 */
	fun getLast2LinesOfReceipt(receipt: String): String {
		return if (receipt.lastIndexOf("\n") == -1 || receipt.lastIndexOf("\n") == receipt.indexOf("\n")) {
			receipt
		} else {
			receipt.substring(receipt.lastIndexOf("\n", receipt.lastIndexOf("\n")-1) + 1)
		}
	}
	
	companion object {
		//Выставляем задержку скрытия системных кнопок
		private const val HIDING_SYSTEM_BARS_INITIAL_DELAY = 1L
		private const val HIDING_SYSTEM_BARS_INTERVAL = 3L
		
		//Выставляем задержку для скрытия чека на экране в секундах
		private const val DELAY_BEFORE_HIDE = 10L
		
		//Значения выставления видимости видео
		const val STATE_AD_VISIBLE = 1
		const val STATE_AD_INVISIBLE = 2
		
		//Значения выставления видимости чека
		private const val STATE_RECEIPT_TEXT_VISIBLE = 1
		private const val STATE_RECEIPT_TEXT_INVISIBLE = 2
		
		const val DURATION = "duration"
		const val URL = "url"
	}
}
