/*
 * Runs the sign-in screen by keeping screen state, error text and store key in behavior relays,
 * which the bound view observes on the main thread. bind subscribes the view to the relays, while
 * signIn, signInOffline, handleQR and dataCorrected only push new values into them, so the view
 * just renders relay changes. A successful online sign-in saves the key and storage place, calls
 * AdRepository.initRoot and switches state to success, which opens the menu. A response that
 * reports failure stores its message and switches state to error. Logo taps are counted inside a
 * three-second window to open the debug screen.
 */
package ru.wellalix.customerdisplay.ui.signin

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.interactors.SignInInteractor
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class SignInPresenter : BasePresenter<SignInView>() {
    companion object {
        /**
         * Integer screen states that stateSubject carries; the when in subscribeState maps each
         * one to view calls.
         */
        private const val STATE_NORMAL = 1
        private const val STATE_LOADING = 2
        private const val STATE_ERROR = 3
        private const val STATE_SIGN_IN_SUCCESSFUL = 4
    }

    /**
     * Reset to zero when the three-second window ends or when the fifth tap opens the debug
     * screen.
     */
    private var clickLogoCounter = 0

    /**
     * A BehaviorRelay replays its latest value to each new subscriber, so a view bound again
     * renders the current state right away; it starts as NORMAL.
     */
    private val stateSubject = BehaviorRelay.createDefault(STATE_NORMAL)

    private val errorMessageSubject = BehaviorRelay.create<String>()

    /**
     * Seeded once, at construction, with the last saved key, so the field is prefilled as soon as
     * the view binds.
     */
    private val storeKeySubject = BehaviorRelay.createDefault(SettingsRepository.getLastSavedKey())

    private val signInInteractor = SignInInteractor()

    /**
     * Holds at most the one pending tap-window timer; a size of zero means no window is open.
     */
    private val timerCompositeDisposable = CompositeDisposable()

    override fun bind(view: SignInView) {
        super.bind(view)

        subscribeView()
    }

    private fun subscribeView() {
        subscribeErrorMessage()

        subscribeState()

        subscribeStoreKey()

        subscribeServerSignInChannelResult()
    }

    private fun subscribeState() {
        // distinctUntilChanged drops a state equal to the previous one, so sending the same value
        // twice renders it only once.
        stateSubject
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state ->
                when (state) {
                    STATE_NORMAL -> {
                        view?.setLoading(false)

                        view?.showErrorMessage(false)
                    }
                    STATE_LOADING -> {
                        view?.setLoading(true)

                        view?.showErrorMessage(false)
                    }
                    STATE_ERROR -> {
                        view?.setLoading(false)

                        view?.showErrorMessage(true)

                        // Returning to NORMAL means a later ERROR differs from the last value and
                        // gets past distinctUntilChanged again.
                        stateSubject.accept(STATE_NORMAL)
                    }
                    STATE_SIGN_IN_SUCCESSFUL -> {
                        view?.setLoading(false)

                        view?.startMenuScreen()
                    }
                }
            }
            .addTo(viewCompositeDisposable)
    }

    private fun subscribeStoreKey() {
        storeKeySubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                view?.setStoreKey(text)
            }
            .addTo(viewCompositeDisposable)
    }

    private fun subscribeErrorMessage() {
        errorMessageSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                view?.setErrorMessage(text)
            }
            .addTo(viewCompositeDisposable)
    }

    /**
     * Called after the user edits the key: shows the new key and puts the screen back to NORMAL.
     */
    fun dataCorrected(storeKey: String) {
        storeKeySubject.accept(storeKey)
        stateSubject.accept(STATE_NORMAL)
    }

    fun scanQR() {
        view?.scanQR()
    }

    fun signUp() {
        view?.signUp()
    }

    fun handleQR(qrText: String?) {
        // A null or empty scan changes nothing, and the input method stays as it was.
        if (qrText.isNullOrEmpty()) return

        // The view shows the scanned text through the setStoreKey subscription.
        storeKeySubject.accept(qrText)

        // Sign-in method: QR code
        signInInteractor.setSignInMethodType(SignInInteractor.KEY_INPUT_METHOD_TYPE_QR)
    }

    fun signIn(shopKey: String, storagePlace: String) {
        when {
            // The key is checked first, so when both fields are empty only the key error is shown.
            shopKey.isEmpty() -> {
                view?.setKeyFieldEmptyError()
                return
            }
            storagePlace.isEmpty() -> {
                view?.setStoragePlaceEmptyError()
                return
            }
        }

        // Dashes are removed only for the request, e.g. "AB-12-CD" is sent as "AB12CD", while the
        // save below keeps "AB-12-CD"; LOADING is set when the call is subscribed.
        signInInteractor
            .signIn(shopKey.replace("-", ""))
            .doOnSubscribe { stateSubject.accept(STATE_LOADING) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.operation.isSuccessful) {
                    SettingsRepository.saveShopKey(shopKey)
                    SettingsRepository.saveStoragePlace(storagePlace)
                    AdRepository.initRoot()
                    stateSubject.accept(STATE_SIGN_IN_SUCCESSFUL)
                } else {
                    // The message is sent before the state, so the error text is already in the
                    // view when ERROR shows it.
                    errorMessageSubject.accept(response.operation.message)
                    stateSubject.accept(STATE_ERROR)
                }
            }, { e ->
                stateSubject.accept(STATE_ERROR)
                logException(this, e)
                // Errors thrown by the call set the view text directly rather than through
                // errorMessageSubject.
                view?.setErrorMessage(e.message.toString())
            })
            .addTo(dataCompositeDisposable)
    }

    /**
     * No LOADING state is set here; on failure the error is only logged and the state stays
     * unchanged.
     */
    fun signInOffline() {
        signInInteractor
            .signInOffline()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                stateSubject.accept(STATE_SIGN_IN_SUCCESSFUL)

            }, {
                e -> logException(this, e)
            })
            .addTo(dataCompositeDisposable)
    }

    private fun subscribeServerSignInChannelResult() {
    }

    // Five taps on the logo within three seconds open the debug screen
    fun clickOnLogo() {
        clickLogoCounter++

        if (timerCompositeDisposable.size() == 0) {
            Observable
                .timer(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    clickLogoCounter = 0
                    // Clearing the container brings its size back to zero, so the next tap opens a
                    // new window.
                    timerCompositeDisposable.clear()
                }
                .addTo(timerCompositeDisposable)
        }

        if (clickLogoCounter == 5) {
            view?.startDebugScreen()
            clickLogoCounter = 0
            // Cancels the pending timer so it cannot reset the count partway through a new series.
            timerCompositeDisposable.clear()
        }
    }
}
