/*
 * Generates a QR bitmap once, when the presenter is constructed, and keeps the result and a
 * normal, loading or error state in replaying relays. Each bind subscribes the view to both
 * relays, so a view attached after generation has finished still gets the latest bitmap and state.
 * The generation subscription sits in dataCompositeDisposable, apart from the per-view
 * subscriptions in viewCompositeDisposable.
 */
package ru.wellalix.customerdisplay.ui.qr

import android.graphics.Bitmap

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.interactors.GenerateQRInteractor
import ru.wellalix.customerdisplay.ui.BasePresenter

class GenerateQRCodePresenter(storeKey: String?) : BasePresenter<GenerateQRCodeView>() {
    companion object {
        /**
         * These state codes travel through stateSubject, and subscribeState turns each one into a
         * pair of loading and error visibility calls.
         */
        private const val STATE_NORMAL = 1
        private const val STATE_LOADING = 2
        private const val STATE_ERROR = 3
    }

    private val generateQRInteractor: GenerateQRInteractor = GenerateQRInteractor(storeKey)
    /**
     * The relay replays the latest state to each new subscriber. Its STATE_NORMAL default is
     * replaced by STATE_LOADING as soon as init subscribes to the encoder.
     */
    private val stateSubject: BehaviorRelay<Int> = BehaviorRelay.createDefault(STATE_NORMAL)
    /**
     * This relay has no default, so showQRCode is not called until a bitmap has been produced.
     */
    private val bitmapSubject: BehaviorRelay<Bitmap> = BehaviorRelay.create()

    /**
     * This runs after the property initialisers above, which matters because generateQRCode writes
     * to both relays.
     */
    init {
        generateQRCode()
    }

    override fun bind(view: GenerateQRCodeView) {
        super.bind(view)
        subscribeQRBitmap()
        subscribeState()
    }

    private fun subscribeQRBitmap() {
        bitmapSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { view?.showQRCode(it) })
                .addTo(viewCompositeDisposable)
    }

    private fun subscribeState() {
        stateSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Any value other than the three constants matches no branch and leaves the
                    // view untouched.
                    when (it) {
                        STATE_NORMAL -> {
                            view?.showLoading(false)
                            view?.showError(false)
                        }
                        STATE_LOADING -> {
                            view?.showLoading(true)
                            view?.showError(false)
                        }
                        STATE_ERROR -> {
                            view?.showLoading(false)
                            view?.showError(true)
                        }
                    }
                })
                .addTo(viewCompositeDisposable)
    }

    private fun generateQRCode() {
        generateQRInteractor.encode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { stateSubject.accept(STATE_LOADING) }
                .subscribe(
                        Consumer {
                            bitmapSubject.accept(it)
                            stateSubject.accept(STATE_NORMAL)
                        },
                        Consumer {
                            // No retry is made. Since generateQRCode is called only from init, the
                            // error label stays visible for the rest of this presenter's life.
                            this.logException(it)
                            stateSubject.accept(STATE_ERROR)
                        }
                ).addTo(dataCompositeDisposable)
    }
}
