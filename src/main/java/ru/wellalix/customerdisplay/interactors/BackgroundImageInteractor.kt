/*
 * Passes the background image stream from BackgroundImageRepository through unchanged, as a
 * Flowable of drawables.
 */
package ru.wellalix.customerdisplay.interactors

import android.graphics.drawable.Drawable
import io.reactivex.Flowable
import ru.wellalix.customerdisplay.repositories.BackgroundImageRepository

class BackgroundImageInteractor {
    fun getImage():Flowable<Drawable> {
        return BackgroundImageRepository.subscribeImage()
    }
}
