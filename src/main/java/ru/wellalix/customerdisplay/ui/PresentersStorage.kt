/*
 * Keeps presenters in one process-wide map keyed by view id, so a presenter survives while its
 * view is recreated. Saving under an existing id replaces the earlier entry.
 */
package ru.wellalix.customerdisplay.ui

import java.util.HashMap

object PresentersStorage {

    private val presenters = HashMap<String, IPresenter<*>>()

    @Suppress("UNCHECKED_CAST")
    fun<T: IView> getPresenter(viewId: String) : IPresenter<T>? {
        // The cast is unchecked, so a presenter stored for a different view type is returned here
        // without an error.
        return presenters[viewId] as IPresenter<T>?
    }

    @JvmName("getStoredPresenter")
    fun getPresenter(viewId: String): IPresenter<*>? = presenters[viewId]

    fun savePresenter(viewId: String, presenter: IPresenter<*>) {
        presenters[viewId] = presenter
    }

    fun removePresenter(viewId: String) {
        presenters.remove(viewId)
    }
}
