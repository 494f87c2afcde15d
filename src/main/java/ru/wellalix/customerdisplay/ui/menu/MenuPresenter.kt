/*
 * Drives the menu screen from the shop record. Shop data comes from a one-time fetch at
 * construction and from a live subscription while a view is bound. Both are mapped to online,
 * offline or need-authentication codes that are pushed into a relay. subscribeState reacts on the
 * main thread to each distinct code: it either switches the view mode and starts work, or resets
 * settings and goes to sign-in. needStartReceiptScreen, kept across a Bundle, controls whether
 * work starts automatically. Other methods forward menu clicks, save a chosen background image and
 * count logo clicks toward the debug screen.
 */
package ru.wellalix.customerdisplay.ui.menu

import android.net.Uri
import android.os.Bundle
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.interactors.SignOutInteractor
import ru.wellalix.customerdisplay.logBackgroundImageChangedByUser
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.repositories.BackgroundImageRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class MenuPresenter : BasePresenter<MenuView>() {

    /**
     * Starts the one-time shop fetch before any view is bound; its resulting state waits in the
     * relay until bind subscribes to it.
     */
    init {
        subscribeData()
    }

    private val signOutInteractor = SignOutInteractor()

    /**
     * A BehaviorRelay keeps the latest state and replays it to each new subscriber, so a state
     * pushed before bind still reaches the view; unlike a subject it cannot be terminated by an
     * error.
     */
    private val stateSubject = BehaviorRelay.create<Int>()

    /**
     * When false, online and offline states still update the view mode but do not call startWork.
     */
    var needStartReceiptScreen: Boolean = true

    /**
     * Kept apart from the data and view containers so clearing the logo timer touches nothing
     * else; its size doubles as a timer-running flag.
     */
    private val timerCompositeDisposable = CompositeDisposable()

    private var clickLogoCounter = 0

    companion object {
        /**
         * These codes travel only through stateSubject; the Bundle key below is public.
         */
        private const val STATE_ONLINE = 1
        private const val STATE_OFFLINE = 2
        private const val STATE_NEED_AUTHENTICATION = 3
        const val NEED_START_RECEIPT_SCREEN_KEY = "need_start_receipt_screen"
    }

    private fun subscribeData() {
        getShopToCheckData()
    }

    private fun subscribeView() {
        subscribeStore()
        subscribeState()
    }

    override fun bind(view: MenuView) {
        super.bind(view)
        subscribeView()
    }

    private fun subscribeState() {
        // distinctUntilChanged lets a repeated state, such as ONLINE from both the fetch and the
        // live stream, act once per subscription; after a rebind, the replayed latest state acts
        // again.
        stateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(object : Consumer<Int> {
                    override fun accept(t: Int?) {
                        when (t) {
                            STATE_ONLINE -> {
                                view?.setMode(false)
                                startWorkIfNeeded()
                            }
                            STATE_OFFLINE -> {
                                view?.setMode(true)
                                startWorkIfNeeded()
                            }
                            STATE_NEED_AUTHENTICATION -> {
                                processNeedAuthentication()
                            }
                        }
                    }
                }).addTo(viewCompositeDisposable)
    }

    private fun startWorkIfNeeded() {
        if (this.needStartReceiptScreen) {
            view?.startWork()
        }
    }

    fun qrClicked() {
        view?.showQR()
    }

    fun changeStoreClicked() {
        view?.changeStore()
    }

    fun resetSettingsClicked() {
        // Pending reports are sent before the reset that processNeedAuthentication performs.
        signOutInteractor.finallySendReports()
        processNeedAuthentication()
    }

    /**
     * Reset settings, stop report services, then navigate to sign-in.
     */
    private fun processNeedAuthentication() {
        signOutInteractor.resetSettings()
        view?.stopServicesReport()
        view?.toSignInScreen()
    }

    fun startWorkClicked() {
        // Setting the flag also makes later online or offline states start work again.
        this.needStartReceiptScreen = true
        view?.startWork()
    }

    fun startSettingClicked() {
        view?.startSettings()
    }

    fun changeReceiptDisplayClicked() {
        view?.changeReceiptDisplay()
    }

    fun changeBackgroundClicked() {
        view?.changeBackground()
    }

    fun imageSelected(uri: Uri) {
        // Logging happens only on success; any failure is logged and reported to the view as not
        // saved.
        BackgroundImageRepository.saveLocalImage(uri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { logBackgroundImageChangedByUser() }
                .subscribe(
                        { isSaved -> view?.showImageSelected(isSaved) },
                        { error ->
                            logException(this, error)
                            view?.showImageSelected(false)
                        }
                ).addTo(dataCompositeDisposable)
    }

    private fun getShopToCheckData() {
        // Any error while loading the shop is treated as needing authentication.
        ShopRepository.getShop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            shop -> processShopData(shop)
                        },
                        {
                            throwable ->
                                stateSubject.accept(STATE_NEED_AUTHENTICATION)
                                logException(this, throwable)
                        }
                )
                .addTo(dataCompositeDisposable)
    }

    private fun subscribeStore() {
        // Handled the same way as the one-time fetch, but tied to the bound view's container.
        ShopRepository.subscribeShop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            shop ->
                            processShopData(shop)
                        },
                        {
                            throwable ->
                                stateSubject.accept(STATE_NEED_AUTHENTICATION)
                                logException(this, throwable)
                        }
                )
                .addTo(viewCompositeDisposable)
    }

    private fun processShopData(shop: Shop) {
        // An offline shop leaves the shown store name and key as they were.
        if (shop.offline) {
            stateSubject.accept(STATE_OFFLINE)
        }
        else {
            view?.setStoreName(shop.name)
            view?.setShopKey(shop.key)
            stateSubject.accept(STATE_ONLINE)
        }
    }

    override fun saveState(bundle: Bundle) {
        super.saveState(bundle)
        bundle.putBoolean(NEED_START_RECEIPT_SCREEN_KEY, this.needStartReceiptScreen)
    }

    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        // The current value is the default, so a bundle without the key leaves the flag unchanged.
        this.needStartReceiptScreen = bundle.getBoolean(NEED_START_RECEIPT_SCREEN_KEY, this.needStartReceiptScreen)
    }

    // Five logo clicks in online mode open the debug screen; the timer resets the counter.
    fun clickOnLogo() {
        // This waits on the calling thread for the offline flag; logo clicks are ignored while
        // offline.
        val isOffline = ShopRepository.isOffline().subscribeOn(Schedulers.io()).blockingGet()

        if (isOffline) {
            return
        }

        clickLogoCounter++
        if (timerCompositeDisposable.size() == 0) {
            Observable
                    .timer(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Long> {
                        override fun accept(t: Long?) {
                            clickLogoCounter = 0
                            // clear disposes and empties the container, so size() is 0 again and
                            // the next click starts a fresh timer.
                            timerCompositeDisposable.clear()
                        }
                    })
                    .addTo(timerCompositeDisposable)
        }

        // On the fifth click inside a window, the counter is reset and the timer cancelled, so the
        // next click starts counting from 1.
        if (clickLogoCounter == 5) {
            view?.startDebugScreen()
            clickLogoCounter = 0
            timerCompositeDisposable.clear()
        }
    }
}
