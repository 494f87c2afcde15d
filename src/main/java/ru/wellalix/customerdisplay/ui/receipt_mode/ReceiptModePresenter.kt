/*
 * Presenter for the receipt mode screen: it holds the mode being chosen in a relay, draws it on
 * the bound view and writes it to settings on save. Construction subscribes to the saved mode, so
 * the relay starts at RECEIPT_MODE_TEXT_ABOVE_ADVERTISING and then takes each value from settings;
 * taps overwrite it. Saving takes the relay's current value, logs it when it differs from the
 * first value loaded and then closes the view.
 */
package ru.wellalix.customerdisplay.ui.receipt_mode

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import ru.wellalix.customerdisplay.logReceiptModeChanged
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.ui.BasePresenter

class ReceiptModePresenter() : BasePresenter<ReceiptModeView>() {

    /**
     * BehaviorRelay always holds a value, so a view that binds later is shown the current mode
     * right away.
     */
    private val receiptModeSubject = BehaviorRelay.createDefault(SettingsRepository.RECEIPT_MODE_TEXT_ABOVE_ADVERTISING)

    /**
     * Holds only the first mode from settings, so a later change from settings is not counted as
     * the starting mode.
     */
    private var initialReceiptMode: Int? = null

    init {
        getReceiptMode()
    }

    override fun bind(view: ReceiptModeView) {
        super.bind(view)
        // Each bind subscribes again, and the relay replays its latest mode to redraw the borders
        // after a resume.
        subscribeReceiptModeSubject()
    }

    private fun subscribeReceiptModeSubject() {
        receiptModeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view?.selectReceiptMode(it) }
            .addTo(viewCompositeDisposable)

    }

    fun receiptModeClicked(receiptMode: Int) {
        receiptModeSubject.accept(receiptMode)
    }

    fun saveReceiptModeClicked() {
        // firstOrError takes the relay's current value right away and finishes, so one tap saves
        // exactly one mode.
        receiptModeSubject
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Example: loaded mode 2, user picks 4, the change is logged; picking 2 again
                // saves without logging.
                if (it != initialReceiptMode) logReceiptModeChanged(it)
            }
            .subscribe(
                {
                    SettingsRepository.saveReceiptMode(it)
                    view?.close()
                },{
                    logException(this, it)
                }
            )
            .addTo(viewCompositeDisposable)
    }

    private fun getReceiptMode(): Disposable =
        SettingsRepository.subscribeReceiptMode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Only the first emission is kept; later ones, including the value this screen
                // just saved, leave it as it is.
                if (initialReceiptMode == null) initialReceiptMode = it
            }
            .subscribe({
                    receiptModeSubject.accept(it)
                },{
                    logException(this, it)
                }
            )
            .addTo(dataCompositeDisposable)


}
