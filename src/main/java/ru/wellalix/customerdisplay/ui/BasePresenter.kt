/*
 * Provides the shared presenter lifecycle. The view is held only through a weak reference. Unbind
 * clears view-scoped subscriptions, and destroyPresenter disposes data-scoped ones. Presenters
 * outlive view recreation by registering in PresentersStorage under a view id.
 */
package ru.wellalix.customerdisplay.ui

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import java.lang.ref.WeakReference

abstract class BasePresenter<T : IView> : IPresenter<T> {

    /**
     * Cleared rather than disposed on unbind, so it accepts new subscriptions after the next bind.
     */
    protected val viewCompositeDisposable = CompositeDisposable()
    protected val dataCompositeDisposable = CompositeDisposable()

    private var viewReference: WeakReference<T?>? = null

    /** The bound view, or null when unbound; presenters read it as `view`. */
    protected val view: T? @JvmName("view") get() = viewReference?.get()

    override fun bind(view: T) {
        this.viewReference = WeakReference(view)
    }

    override fun unbind() {
        viewReference = null
        viewCompositeDisposable.clear()
    }

    override fun getView() = view

    override fun savePresenter(viewId: String) {
        PresentersStorage.savePresenter(viewId, this)
    }

    override fun removePresenter(viewId: String) {
        PresentersStorage.removePresenter(viewId)
    }

    override fun destroyPresenter() {
        // Disposal is final: anything added to this disposable afterwards is disposed at once.
        dataCompositeDisposable.dispose()
    }

    override fun restoreState(bundle: Bundle) {}
    override fun saveState(bundle: Bundle) {}
}
