/*
 * Logs a template load failure twice, through logException and through Android Log at info level,
 * and may delete the question's stored template.
 */
package ru.wellalix.customerdisplay.repositories

import android.util.Log
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileNotFoundException
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.pojo.Question

/**
 * Обработчик ошибок загрузки шаблонов
 */
internal class TemplateFileErrorHandler(private val question: Question): Consumer<Throwable> {
    override fun accept(e: Throwable) {
        AdRepository.logException(e)
        Log.i("AdRepository", "file not found, ${e.message}")
        // Only a FileNotFoundException, as raised by TemplateFileSubscriber, deletes the file
        // named nameTemplateInMemory from TEMPLATE_FOLDER; other errors are only logged.
        if (e is FileNotFoundException) {
            AdRepository.deleteFileFromMemory(File(AdRepository.TEMPLATE_FOLDER, question.nameTemplateInMemory))
        }
    }
}
