/*
 * Finishes one template download by logging any error, then deleting the question's template
 * folder under TEMPLATE_FOLDER unless the result is true.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log

import io.reactivex.functions.BiConsumer

import java.io.File

import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.pojo.Question

class TemplateDownloadErrorConsumer(private val question: Question) : BiConsumer<Boolean, Throwable> {
	override fun accept(t1: Boolean?, t2: Throwable?) {
		t2?.let {
			it.message?.let { Log.i("AdRepository", it) }
			AdRepository.logException(it)
		}
		// A null result, as when an error arrived, also counts as failure.
		if (t1 == true) return
		File(AdRepository.TEMPLATE_FOLDER, question.nameTemplateInMemory)
				.run(AdRepository::deleteFileFromMemory)
	}
}
