/*
 * Requires each view to produce a string id for itself.
 */
package ru.wellalix.customerdisplay.ui

interface IView {
    fun generateViewId(): String
}
