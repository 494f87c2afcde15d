package ru.wellalix.customerdisplay.repositories

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.io.FileNotFoundException
import org.apache.commons.io.FileUtils
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Emits the ad's html file, or FileNotFoundException, which AdFileLoadErrorHandler treats as a
 * missing ad.
 */
internal class AdFileFinder(val adFile: AdFile): SingleOnSubscribe<File>{
    override fun subscribe(emitter: SingleEmitter<File>) {
        // Ad folder names start with the file id followed by "_"
        // A folder whose name has no numeric prefix makes toLong throw, failing the Single.
        val neededFolder = AdRepository.AD_FOLDER.listFiles().firstOrNull {
            it.name.split("_", limit = 2).first().toLong() == adFile.fileId
        }
        if (neededFolder != null && neededFolder.exists()) {
            // Only html files directly inside the folder count; subfolders are not searched.
            val neededFile = FileUtils.listFiles(neededFolder, arrayOf("html"), false)
            if (!neededFile.isEmpty())
                emitter.onSuccess(neededFile.elementAt(0))
            else
                emitter.onError(FileNotFoundException())
        }
        else
            emitter.onError(FileNotFoundException())
    }
}
