/*
 * Finds a question's template folder inside TEMPLATE_FOLDER and emits the first .html file in it.
 * If no folder or no html file is found, it emits a FileNotFoundException.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.io.FileNotFoundException
import org.apache.commons.io.FileUtils
import ru.wellalix.customerdisplay.model.pojo.Question

/**
 * Загрузчик шаблонов из памяти
 */
internal class TemplateFileSubscriber(private val question: Question): SingleOnSubscribe<File> {
    override fun subscribe(emitter: SingleEmitter<File>) {
        var file: File? = null
        // папка шаблона называется "<id вопроса>_..."
        for (i in AdRepository.TEMPLATE_FOLDER.listFiles()) {
            // Only the text before the first underscore is compared, as an Int, so folder 42_intro
            // matches question id 42; the first match in listing order wins.
            if(i.name.split("_".toRegex(), 2).first().toInt() == question.id) {
                file = i
                break
            }
        }

        if (file == null || !file.exists()) {
            emitter.onError(FileNotFoundException())
        } else {
            // Searches only the folder's top level, since recursive is false; when there are
            // several html files, the one emitted depends on listing order.
            val htmlFile: Collection<File> = FileUtils.listFiles(file, arrayOf("html"), false)
            if (htmlFile.isEmpty()) {
                emitter.onError(FileNotFoundException())
            } else {
                emitter.onSuccess(htmlFile.elementAt(0))
            }
        }
    }
}
