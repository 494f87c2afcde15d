/*
 * Accepts only the directory entry whose name equals the ad file's nameInMemory; the directory
 * argument is ignored.
 */
package ru.wellalix.customerdisplay.repositories

import java.io.File
import java.io.FilenameFilter
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Фильтр для файлов рекламы
 */
internal class AdFileNameFilter(private val adFile: AdFile): FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name == adFile.nameInMemory
    }
}
