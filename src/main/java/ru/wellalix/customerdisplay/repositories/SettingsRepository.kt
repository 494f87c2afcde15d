/*
 * Keeps the device's key/value settings in the Room settings table and controls screen locking
 * through the device policy and power services. The first use of the object runs init, which
 * resolves those services and the admin component and then loads the server address on the IO
 * thread. refreshSettings fetches settings from the server unless the shop is offline or the
 * device is locked, stores them through insertSettingsToDatabase, and then reloads the ad queue
 * and background image. Save methods write in the background, while getters block on an IO-thread
 * read and turn a missing row into a default. The stored "is_locked_from_server" flag is set by
 * disableDevice and enableDevice, and it gates both wakeUpDevice and refreshSettings.
 */
package ru.wellalix.customerdisplay.repositories

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.room.EmptyResultSetException
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.MyAdmin
import ru.wellalix.customerdisplay.extensions.runOnIoThread
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.pojo.SettingsRequest
import ru.wellalix.customerdisplay.model.room.Database.roomDatabase
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService
import ru.wellalix.customerdisplay.ui.debug.CustomDelay

object SettingsRepository {

    /**
     * Holds the subscriptions of the fire-and-forget writes; refreshSettings clears only
     * refreshDisposable, so a new refresh does not cancel these.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds only the current server fetch, so clearing it in refreshSettings drops at most the
     * previous fetch.
     */
    private val refreshDisposable = CompositeDisposable()
    private var deviceManger: DevicePolicyManager? = null
    private var compName: ComponentName? = null
    private var powerManager: PowerManager? = null

    /**
     * Scratch map reused by clearData to carry the values that survive a reset; it is emptied at
     * the start of each reset.
     */
    private val savedSettings = HashMap<String, String>()

    /**
     * Used as the tag for both wake locks in wakeUpDevice.
     */
    const val receiptActivityClassName = "ui.receipt.ReceiptActivity"

    /**
     * Set by initServerAddress and saveAddressServer; stays empty until the IO-thread read started
     * in init has finished.
     */
    var addressServerString: String = ""
    var addressStoragePlace: String = ""

    private const val TAG = "SettingsRepository"

    /**
     * Pause in milliseconds (30 s) before each retry of a failed settings fetch.
     */
    private const val ERROR_DELAY_TIME = 30000L

    /**
     * Stored as strings under "receipt_mode" and read back as ints by subscribeReceiptMode;
     * setAdvancedMode chooses between 0 and 3.
     */
    const val RECEIPT_MODE_ADVANCED = 0
    const val RECEIPT_MODE_TEXT_ABOVE_ADVERTISING = 1
    const val RECEIPT_MODE_TEXT_UNDER_ADVERTISING = 2
    const val RECEIPT_MODE_TEXT_ON_ADVERTISING_TOP = 3
    const val RECEIPT_MODE_TEXT_ON_ADVERTISING_BOTTOM = 4

    /**
     * Runs once, on first access to the object, so the application context from CDApp must already
     * be available.
     */
    init {
        val context = CDApp.customerDisplayApp
        deviceManger = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        compName = ComponentName(context, MyAdmin::class.java)
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        initServerAddress()
    }

    fun getComponentName() = compName

    fun isAdminActive(): Boolean {
        // Returns false when the policy service is absent; init sets compName, so the !! holds
        // once init has run.
        return deviceManger != null && deviceManger!!.isAdminActive(compName!!)
    }

    /**
     * Stores the locked flag before locking, so getIsLocked turns true and later wakeUpDevice and
     * refreshSettings calls stop early. Returns true only if the admin is active and the screen
     * was locked.
     */
    fun disableDevice(): Boolean {
        roomDatabase.settingsDao.insertSetting("is_locked_from_server", true.toString())
        CustomDelay.callNext()
        return lockScreen()
    }

    /**
     * Clears the locked flag first, because refreshSettings returns early while it is set; then
     * reloads ads, events and settings and forces a wake.
     */
    fun enableDevice(): Boolean {
        roomDatabase.settingsDao.insertSetting("is_locked_from_server", false.toString())
        AdRepository.refreshAdData()
        EventsRepository.refreshEvents()
        refreshSettings()
        return wakeUpDevice(true)
    }

    // Briefly acquires and releases wake locks to turn the screen on
    fun wakeUpDevice(isForce: Boolean = false): Boolean {
        // Without force, a device locked from the server stays dark; enableDevice passes true.
        if (!isForce && getIsLocked()) {
            return false
        }
        if (powerManager?.isScreenOn == true) {
            return true
        }
        // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and a partial lock is
        // taken as well; both entries are null when powerManager is null.
        val wakeFlags = arrayOf(
            powerManager?.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, receiptActivityClassName
            ),
            powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                receiptActivityClassName
            )
        )
        // True if at least one lock was held after acquire; for example, when powerManager is null
        // both entries are null and false is returned.
        var isLockReleased = false
        wakeFlags.forEach {
            it?.acquire()
            if (it?.isHeld == true) {
                it.release()
                isLockReleased = true
            }
        }
        return isLockReleased
    }

    fun lockScreen(): Boolean {
        // lockNow requires an active device admin, so the admin check comes first.
        if (deviceManger != null && deviceManger!!.isAdminActive(compName!!)) {
            deviceManger?.lockNow()
            return true
        } else {
            return false
        }
    }

    internal fun initServerAddress() {
        runOnIoThread {
            // A missing or empty stored address falls back to the default, which saveAddressServer
            // writes to both the database and addressServerString.
            var res = roomDatabase.settingsDao.getAddressServer() ?: ""
            if (res.isEmpty()) {
                saveAddressServer("https://ads.display-vendor.example/api/hs/customer_display/")
            } else {
                addressServerString = res
            }

        }
    }

    private fun initStoragePlace() {
        runOnIoThread {
            var res = getStoragePlace()
            if (res.isEmpty()) {
                saveStoragePlace(CDApp.customerDisplayApp.filesDir.absolutePath)
                addressStoragePlace = CDApp.customerDisplayApp.filesDir.absolutePath
            } else {
                addressStoragePlace = res
            }
        }
    }

    fun refreshSettings() {
        // Disposes a fetch still running before a new one starts; pending writes of the save
        // methods below are kept.
        refreshDisposable.clear()
        // Blocks the caller until the offline check resolves on the IO scheduler; when offline,
        // nothing is fetched.
        ShopRepository.isOffline()
            .subscribeOn(Schedulers.io())
            .blockingGet()
            .let { isOffline ->
                if (isOffline) return
            }
        if (getIsLocked()) return
        // A response whose operation is not successful becomes an IOException, so it goes through
        // the same retry path as network errors.
        RetrofitService.service.getSettings()
            .flatMap { response ->
                if (!response.operation.isSuccessful) return@flatMap Single.error(IOException())
                else insertSettingsToDatabase(response)
            }
            .subscribeOn(Schedulers.io())
            .retry { t ->
                logException(this, t)
                // Each failure is logged, then the IO thread sleeps 30 s and the chain
                // resubscribes; the predicate returns true for every error, so retries continue
                // until a success or until refreshDisposable is cleared.
                Thread.sleep(ERROR_DELAY_TIME)
                true
            }
            .subscribe({
                // Runs after the settings are stored; the logged result is the true emitted by
                // insertSettingsToDatabase.
                SendDeviceStatusReportInteractor.updateTimer()
                Log.i(TAG, "update setting result: " + it)
            }, {
                logException(this, it)
            })
            .addTo(refreshDisposable)
    }

    /**
     * The writes run synchronously inside Single.create, so the reload steps in doOnSuccess see
     * the new schedule and background id.
     */
    internal fun insertSettingsToDatabase(response: SettingsRequest.Response) =
        Single.create<Boolean> {
            response.let {
                // The receipt mode sent by the server is applied only when advanced mode is off,
                // so a layout set through setAdvancedMode(true) is kept.
                if (!getAdvancedMode().blockingGet()) {
                    saveReceiptMode(it.advertisingDisplayVariant.toString())
                }
                roomDatabase.scheduleDAO.saveSchedule(it.scheduleList)
                roomDatabase.settingsDao.insertSetting(
                    "background_image_file_id",
                    it.background
                )
            }
            it.onSuccess(true)
        }
            .doOnSuccess {
                // The ad queue and background image reload from the tables written above.
                AdRepository.rebootQueue()
                BackgroundImageRepository.refreshImageFromSettings()
            }

    /**
     * Resets every setting except the shop key, server URL and serial, which are read first and
     * passed to resetSettings; afterwards the server address is reloaded so addressServerString
     * matches the kept value.
     */
    fun clearData() {
        Completable.create {
            savedSettings.clear()
            savedSettings.put("last_saved_key", getLastSavedKey())
            savedSettings.put("url_address", roomDatabase.settingsDao.getAddressServer() ?: "")
            // getSerial generates and stores a serial when none exists, so a device without a
            // stored serial gets one before the reset.
            savedSettings.put("serial", getSerial())
            roomDatabase.settingsDao.resetSettings(savedSettings)
            it.onComplete()
        }
            .andThen(CompletableSource {
                initServerAddress()
            })
            .subscribeOn(Schedulers.io())
            .subscribe({}, { t -> logException(this, t) })
            .addTo(compositeDisposable)
    }

    /**
     * Emits only when the stored mode string changes, parsed to an int; for example, "3" becomes
     * RECEIPT_MODE_TEXT_ON_ADVERTISING_TOP.
     */
    fun subscribeReceiptMode() =
        roomDatabase.settingsDao.getReceiptModeValue()
            .distinctUntilChanged()
            .map { it.toInt() }

    /**
     * A missing row yields false instead of an error, and other database errors still propagate;
     * only a value equal to "true", ignoring case, maps to true.
     */
    fun getAdvancedMode() = roomDatabase.settingsDao.getAdvancedModeValue()
        .onErrorResumeNext { t ->
            if (t is EmptyResultSetException) {
                Single.just(false.toString())
            } else {
                Single.error(t)
            }
        }
        .map { it.toBoolean() }

    fun subscribeBackgroundImageFileId(): Flowable<String> =
        roomDatabase.settingsDao.getBackgroundImageFileId().distinctUntilChanged()

    fun saveReceiptMode(receiptMode: Int) {
        saveReceiptMode(receiptMode.toString())
    }

    private fun saveReceiptMode(receiptMode: String) {
        roomDatabase.settingsDao.insertSetting("receipt_mode", receiptMode)
    }

    /**
     * Switching advanced mode also resets the layout: on gives RECEIPT_MODE_ADVANCED, off gives
     * RECEIPT_MODE_TEXT_ON_ADVERTISING_TOP.
     */
    fun setAdvancedMode(advancedMode: Boolean) {
        roomDatabase.settingsDao.insertSetting(
            "advanced_mode",
            advancedMode.toString()
        )
        if (advancedMode) {
            saveReceiptMode(RECEIPT_MODE_ADVANCED)
        } else {
            saveReceiptMode(RECEIPT_MODE_TEXT_ON_ADVERTISING_TOP)
        }
    }

    /**
     * Saving a shop key also clears the server lock flag in the same IO task.
     */
    fun saveShopKey(shopKey: String) {
        Completable.create {
            roomDatabase.settingsDao.insertSetting("last_saved_key", shopKey)
            roomDatabase.settingsDao.insertSetting(
                "is_locked_from_server",
                false.toString()
            )
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { t -> logException(this, t) })
            .addTo(compositeDisposable)
    }

    /**
     * The in-memory value changes at once, before the database write runs.
     */
    fun saveStoragePlace(storage: String) {
        addressStoragePlace = storage
        Completable.create {
            roomDatabase.settingsDao.insertSetting("storage_place", storage)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { t -> logException(this, t) })
            .addTo(compositeDisposable)
    }

    fun saveReceiptFullScreen(flag: Boolean) {
        Completable.create {
            roomDatabase.settingsDao.insertSetting(
                "full_screen_receipt",
                flag.toString()
            )
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { t -> logException(this, t) })
            .addTo(compositeDisposable)
    }

    /**
     * addressServerString is updated on the IO thread after the insert, so readers right after
     * this call may still see the old value.
     */
    fun saveAddressServer(url: String) {
        Completable.create {
            roomDatabase.settingsDao.insertSetting("url_address", url)
            addressServerString = url
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { t -> logException(this, t) })
            .addTo(compositeDisposable)
    }

    /**
     * Blocks the calling thread; a missing row or a null value gives "".
     */
    fun getLastSavedKey(): String {
        return roomDatabase.settingsDao.getLastSavedKey()
            .onErrorResumeNext { t ->
                if (t is EmptyResultSetException) {
                    Single.just("")
                } else {
                    Single.error(t)
                }
            }
            .subscribeOn(Schedulers.io())
            .blockingGet() ?: ""
    }

    fun getStoragePlace(): String {
        return roomDatabase.settingsDao.getStoragePlace()
            .onErrorResumeNext { t ->
                if (t is EmptyResultSetException) {
                    Single.just("")
                } else {
                    Single.error(t)
                }
            }
            .subscribeOn(Schedulers.io())
            .blockingGet() ?: ""
    }

    fun getReceiptFullScreen(): Boolean {
        return roomDatabase.settingsDao.getReceiptFullScreen()
            .onErrorResumeNext { t ->
                if (t is EmptyResultSetException) {
                    Single.just(false.toString())
                } else {
                    Single.error(t)
                }
            }
            .subscribeOn(Schedulers.io())
            .blockingGet()
            .toBoolean()
    }

    /**
     * Any read error, not only an empty result, counts as unlocked; only the exact string "true"
     * counts as locked.
     */
    fun getIsLocked(): Boolean {
        return roomDatabase.settingsDao.getSingleIsLockedFromServer()
            .onErrorReturn { false.toString() }
            .subscribeOn(Schedulers.io())
            .blockingGet() == true.toString()
    }

    /**
     * An empty stored serial triggers a one-time lookup whose result is stored, so later calls
     * read the same value.
     */
    fun getSerial(): String {
        return roomDatabase.settingsDao.getSerial()
            .onErrorResumeNext { t ->
                if (t is EmptyResultSetException) {
                    Single.just("")
                } else {
                    Single.error(t)
                }
            }
            .map { res ->
                var serial = res
                if (serial.isEmpty()) {
                    // From API 26, Build.getSerial needs READ_PHONE_STATE, and without it the
                    // ANDROID_ID setting is used; below 26, the Build.SERIAL field is read.
                    serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (ContextCompat.checkSelfPermission(
                                CDApp.customerDisplayApp,
                                Manifest.permission.READ_PHONE_STATE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            Build.getSerial()
                        } else {
                            Settings.Secure.getString(
                                CDApp.customerDisplayApp.contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                        }
                    } else {
                        Build.SERIAL
                    }
                    roomDatabase.settingsDao.insertSetting("serial", serial)
                }
                serial
            }
            .subscribeOn(Schedulers.io())
            .blockingGet() ?: ""
    }
}
