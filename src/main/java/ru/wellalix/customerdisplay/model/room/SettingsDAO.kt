/*
 * Key-value store for settings: each getter selects the value column of one fixed settingKey, and
 * all values are strings that callers parse. Single getters fail with EmptyResultSetException when
 * the key is absent. Flowable getters emit nothing until a row exists and emit again after each
 * table change.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.Setting

@Dao
abstract class SettingsDAO : BaseDAO<Setting> {

    /**
     * Reads the same key as getAddressServer, but as an observed stream.
     */
    @Query("SELECT value FROM settings WHERE settingKey = 'address'")
    abstract fun getAddress(): Flowable<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'serial'")
    abstract fun getSerial(): Single<String>

    /**
     * Blocking read that returns null for a missing key. Room rejects it on the main thread.
     */
    @Query("SELECT value FROM settings WHERE settingKey = 'address'")
    abstract fun getAddressServer(): String?

    @Query("SELECT value FROM settings WHERE settingKey = 'lastSavedKey'")
    abstract fun getLastSavedKey(): Single<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'storage'")
    abstract fun getStoragePlace(): Single<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'receiptFullScreen'")
    abstract fun getReceiptFullScreen(): Single<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'receiptMode'")
    abstract fun getReceiptModeValue(): Flowable<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'isLocked'")
    abstract fun getSingleIsLockedFromServer(): Single<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'isLocked'")
    abstract fun getIsLockedFromServer(): Flowable<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'backgroundImageFileId'")
    abstract fun getBackgroundImageFileId(): Flowable<String>

    @Query("SELECT value FROM settings WHERE settingKey = 'isAdvancedMode'")
    abstract fun getAdvancedModeValue(): Single<String>

    @Query("DELETE FROM settings")
    abstract fun clearAll()

    /**
     * Inserting a key that is already stored replaces its value.
     */
    fun insertSetting(key: String, value: String) {
        insert(Setting(key, value))
    }

    /**
     * Runs as one transaction, so a failed insert keeps the old settings. Example: {"address" to
     * "a", "serial" to "s"} leaves exactly those two rows.
     */
    @Transaction
    open fun resetSettings(keysMap: HashMap<String, String>) {
        clearAll()
        keysMap.keys.forEach {
            // The map lookup is typed String?, so the null check lets the value pass as String.
            val value = keysMap[it]
            if (value != null) {
                insertSetting(key = it, value = value)
            }
        }
    }
}
