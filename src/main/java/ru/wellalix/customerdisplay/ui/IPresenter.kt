/*
 * Defines the contract of a view's presenter: binding around the view, storage under a view id,
 * destruction, and Bundle state hooks.
 */
package ru.wellalix.customerdisplay.ui

import android.os.Bundle

interface IPresenter<T : IView> {
    fun bind(view: T)
    fun unbind()
    fun destroyPresenter()
    fun getView(): T?
    fun savePresenter(viewId: String)
    fun removePresenter(viewId: String)
    fun restoreState(bundle: Bundle)
    fun saveState(bundle: Bundle)
}
