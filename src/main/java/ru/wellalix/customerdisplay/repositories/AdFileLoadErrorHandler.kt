/*
 * Error handler for one ad file's load: every error is logged first, and the follow-up depends on
 * the error type.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileNotFoundException
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.model.room.Database

internal class AdFileLoadErrorHandler(val adFile: AdFile): Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logException(AdRepository, t)
        Log.i("AdRepository", "file not found, ${t.message}")
        // A missing file removes the ad's database row and deletes its nameInMemory entry under
        // AD_FOLDER; any other error calls refreshAdData instead.
        if (t is FileNotFoundException) {
            Database.roomDatabase.adDao.delete(adFile)
            AdRepository.deleteFileFromMemory(File(AdRepository.AD_FOLDER, adFile.nameInMemory))
        }
        else {
            AdRepository.refreshAdData()
        }
    }
}
