/*
 * Action that only writes an error-level "Cancel observe" entry under the "Template" tag.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import io.reactivex.functions.Action

internal object CancelObserveLogger: Action{
    override fun run() {
        Log.e("Template", "Cancel observe")
    }
}
