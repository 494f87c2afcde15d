/*
 * Inserts the ad file row only when the preceding load emits true; false leaves the database as it
 * was.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import io.reactivex.functions.Consumer
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Добавление записи о файле рекламы в БД
 */
@SuppressLint("CheckResult")
internal class AdFileUrlLoadInserter(private val adFile: AdFile): Consumer<Boolean> {
    override fun accept(success: Boolean) {
        if (success) {
            AdRepository.insertAdFileRow(adFile)
        }
    }
}
