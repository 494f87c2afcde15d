/*
 * A consumer that inserts the given ad file row into the database after a successful load; a false
 * result leaves the database unchanged.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Вставка записи о загрузке файла в БД
 */
@SuppressLint("CheckResult")
internal class AdFileInsertOnLoad(private val adFile: AdFile): Consumer<Boolean> {
    override fun accept(success: Boolean) {
        if (success) {
            AdRepository.insertAdFileRow(adFile)
        }
    }
}
