/*
 * Unpacks a downloaded ZIP response body into the question's template folder under TEMPLATE_FOLDER
 * and reports true on success, or false on I/O failure, through the Single emitter. subscribe
 * creates the folder and walks the entries. It resolves each entry path through entryPath and
 * hands file entries, with the emitter, to AdRepository.extractFile. After every entry it checks
 * whether the subscriber disposed, and if so deletes the partial folder and stops.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.io.File
import java.io.IOException

import okhttp3.ResponseBody

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream

import ru.wellalix.customerdisplay.model.pojo.Question

class TemplateDownloadSingle(
		private val question: Question,
		private val body: ResponseBody
) : SingleOnSubscribe<Boolean> {
	override fun subscribe(emitter: SingleEmitter<Boolean>) {
		try {
			Log.i("AdRepository", "writeResponseBodyToDisk ${question.id}")
			AdRepository.TEMPLATE_FOLDER.mkdirs()
			File(AdRepository.TEMPLATE_FOLDER, question.nameTemplateInMemory).apply { mkdir() }
		} catch (e: IOException) {
			emitter.onSuccess(false)
			return
		}.also { absolutePath ->
			try {
				// Entry names are decoded with the CP866 charset, and use closes the stream on
				// every exit path.
				ZipArchiveInputStream(body.byteStream(), "CP866").use {
					var nextEntry = it.nextEntry
					while (nextEntry != null) {
						val filePath = entryPath(absolutePath, nextEntry.name)
						if (!nextEntry.isDirectory) {
							// An archive may hold a file in a subfolder without an entry for the folder.
							File(filePath).parentFile.mkdirs()
							AdRepository.extractFile(it, filePath, emitter)
						} else File(filePath).mkdir()
						if (emitter.isDisposed) {
							AdRepository.deleteFileFromMemory(absolutePath)
							try {
								it.close()
							} catch (e: IOException) {
								emitter.onSuccess(false)
							}
							return
						}
						nextEntry = it.nextEntry
						Log.i("AdRepository", "file downloadTemplate, filePath: $filePath")
					}
					Log.i("AdRepository", "file downloadTemplate, absolutePath: $absolutePath")
					emitter.onSuccess(true)
					try {
						it.close()
					} catch (e: IOException) {
						emitter.onSuccess(false)
					}
				}
			} catch (e: IOException) {
				// An entryPath rejection also lands here, so one bad entry name fails the whole
				// template.
				emitter.onSuccess(false)
				return
			}
		}
	}

	/**
	 * Rejects names that escape the base folder: under /t/q, the name ../x resolves to /t/x and
	 * throws. Appending the separator also stops /t/qa/x from passing a bare prefix match.
	 */
	private fun entryPath(base: File, name: String): String {
		val filePath = base.absolutePath + File.separator + name
		val basePath = base.canonicalPath
		val targetPath = File(filePath).canonicalPath
		if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
			throw IOException("Entry is outside of the target folder: $name")
		}
		return filePath
	}
}
