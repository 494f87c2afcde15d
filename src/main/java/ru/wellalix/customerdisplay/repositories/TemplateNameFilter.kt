/*
 * Accepts only the entry named exactly like the question's nameTemplateInMemory; the directory
 * argument is not consulted, so matching is by name alone.
 */
package ru.wellalix.customerdisplay.repositories

import java.io.File
import java.io.FilenameFilter
import ru.wellalix.customerdisplay.model.pojo.Question

/**
 * Фильтр для файлов шаблонов
 */
internal class TemplateNameFilter(private val question: Question): FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name == question.nameTemplateInMemory
    }
}
