/*
 * Drives the shop-selection screen: it keeps screen state, the shop list, the current shop and
 * error text in relays, and mirrors them onto whichever view is bound. Loading the list and
 * watching the current shop begin in the constructor, and their subscriptions go into
 * dataCompositeDisposable. View subscriptions are made on every bind and go into
 * viewCompositeDisposable. Picking a shop runs the repository call and, on success, refreshes ads,
 * settings and events before telling the view.
 */
package ru.wellalix.customerdisplay.ui.shops

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.logShopChanged
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class ShopsListPresenter : BasePresenter<ShopsListView>() {
    /**
     * BehaviorRelays keep their latest value, so a view bound later or rebound still receives the
     * current state, shops and selected shop. The error relay starts empty so that the state is
     * shown before any error; its messages show as a snackbar only when new.
     */
    private val stateSubject: BehaviorRelay<Int> = BehaviorRelay.createDefault(STATE_NORMAL)
    private val shopsSubject: BehaviorRelay<List<Shop>> = BehaviorRelay.create()
    private val currentShopSubject: BehaviorRelay<Shop> = BehaviorRelay.create()
    private val errorMessageSubject: BehaviorRelay<String> = BehaviorRelay.createDefault("")

    /**
     * Loading starts here rather than in bind, so results reach the relays even before a view is
     * attached and are replayed to it when it binds.
     */
    init {
        getCurrentShop()
        getShops()
    }

    override fun bind(view: ShopsListView) {
        super.bind(view)
        // Each bind adds a fresh set of relay subscriptions.
        subscribeView()
    }

    private fun subscribeView() {
        subscribeErrorMessage()
        subscribeState()
        subscribeCurrentShop()
        subscribeShopsList()
    }

    fun queryTextChanged(queryText: String) {
        view?.filterByQuery(queryText)
    }

    fun shopClicked(shop: Shop) {
        selectShop(shop)
    }

    fun refreshClicked() {
        getShops()
    }

    private fun subscribeErrorMessage() {
        // skip(1) drops the value replayed on subscribe, so the initial empty string or an earlier
        // message is not shown again on rebind.
        errorMessageSubject
            .skip(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view?.setErrorMessage(it)
            }
            .addTo(viewCompositeDisposable)
    }

    private fun subscribeState() {
        // The error relay starts with a value, so this emits at once. Example: a failed load
        // accepts "timeout" and then state 3, so the pairs are (2, "timeout") and then (3,
        // "timeout"), and the error panel gets the new text.
        Flowables.combineLatest(
            stateSubject.toFlowable(BackpressureStrategy.LATEST),
            errorMessageSubject.toFlowable(BackpressureStrategy.LATEST)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it.first) {
                    STATE_NORMAL -> {
                        view?.showShopsList(true)
                        view?.showLoading(false)
                        view?.showError(false, "")
                    }
                    STATE_LOADING -> {
                        view?.showLoading(true)
                        view?.showShopsList(false)
                        view?.showError(false, "")
                    }
                    // List visibility is not set here, so it stays as the preceding loading state
                    // left it.
                    STATE_ERROR -> {
                        view?.showLoading(false)
                        view?.showError(true, it.second)
                    }
                }
            }
            .addTo(viewCompositeDisposable)
    }

    private fun subscribeShopsList() {
        shopsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view?.updateShopsList(it)
            }
            .addTo(viewCompositeDisposable)
    }

    private fun subscribeCurrentShop() {
        currentShopSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // An offline current shop sends the view back instead of highlighting its key.
                if (it.offline) {
                    view?.back()
                } else {
                    view?.updateCurrentShop(it.key)
                }
            }
            .addTo(viewCompositeDisposable)
    }

    private fun getCurrentShop() {
        // Every emitted shop replaces the relay value. Errors are only logged, so the relay keeps
        // its last shop.
        ShopRepository.subscribeShop()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                currentShopSubject.accept(it)
            }, {
                logException(error = it)
            })
            .addTo(dataCompositeDisposable)
    }

    private fun getShops() {
        ShopRepository.getAvailableShops()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // refreshClicked also comes through here, so a refresh hides the list until a
                // result arrives.
                stateSubject.accept(STATE_LOADING)
            }
            .subscribe({
                val shops = it.shops
                when {
                    // The message is accepted before the state so the combined stream already
                    // carries it. A successful response with a null list is also treated as an
                    // error, with fixed text.
                    !it.operation.isSuccessful -> {
                        errorMessageSubject.accept(it.operation.message)
                        stateSubject.accept(STATE_ERROR)
                    }
                    shops == null -> {
                        errorMessageSubject.accept("Список магазинов пуст.")
                        stateSubject.accept(STATE_ERROR)
                    }
                    else -> {
                        // Called only after a successful load with a non-null list.
                        SendDeviceStatusReportInteractor.updateTimer()
                        shopsSubject.accept(shops)
                        stateSubject.accept(STATE_NORMAL)
                    }
                }
            }, {
                // For a throwable with no message, toString() yields "null".
                errorMessageSubject.accept(it.message.toString())
                stateSubject.accept(STATE_ERROR)
                logException(error = it)
            })
            .addTo(dataCompositeDisposable)
    }

    private fun selectShop(shop: Shop) {
        ShopRepository.selectShop(shop)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                stateSubject.accept(STATE_LOADING)
            }
            .doOnSuccess {
                // Both doOnSuccess steps run in order before subscribe, and each acts only on a
                // successful operation: log first, then refresh.
                if (it.operation.isSuccessful)
                    logShopChanged(shop.key)
            }
            .doOnSuccess {
                if (it.operation.isSuccessful) {
                    AdRepository.refreshAdData()
                    SettingsRepository.refreshSettings()
                    EventsRepository.refreshEvents()
                }
            }
            .subscribe({
                if (it.operation.isSuccessful) {
                    // The state stays LOADING here, because the view handles what follows a
                    // selection.
                    view?.shopSelected()
                } else {
                    // The message reaches setErrorMessage through the error relay, and NORMAL
                    // brings the list back rather than the error panel.
                    errorMessageSubject.accept(it.operation.message)
                    stateSubject.accept(STATE_NORMAL)
                }
            }, {
                // This message goes straight to the view, not through the relay, so it is not kept
                // for a later bind.
                stateSubject.accept(STATE_NORMAL)
                logException(error = it)
                view?.setErrorMessage(it.message.toString())
            })
            .addTo(dataCompositeDisposable)
    }

    /**
     * These codes are compared only in subscribeState.
     */
    companion object {
        private const val STATE_NORMAL = 1
        private const val STATE_LOADING = 2
        private const val STATE_ERROR = 3
    }
}
