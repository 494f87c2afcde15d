/*
 * Pushes each template file it receives into AdRepository.currentTemplate through accept.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer
import java.io.File

/**
 * Присвоение файла шаблона текущим
 */
internal object TemplateFileCurrentSetter: Consumer<File> {
    override fun accept(t: File) {
        AdRepository.currentTemplate.accept(t)
    }
}
