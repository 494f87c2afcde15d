/*
 * Keeps one background image for the customer display and serves it to the screen as a Drawable.
 * An image gets here in one of two ways. A file id from settings is downloaded into a temporary
 * folder and then copied into the background folder, or a file the user picked is copied straight
 * in. The copied file's path is written to shared preferences. The preference listener pushes that
 * path into imagePathRelay, and subscribeImage decodes each new path. The two folders, the stored
 * path and the relay are shared state that every step reads or changes.
 */
package ru.wellalix.customerdisplay.repositories

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.ResponseBody

import org.apache.commons.io.FileUtils

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService

object BackgroundImageRepository {

    private const val TAG = "ImageRepository"
    /**
     * 30000 ms, so 30 seconds. Thread.sleep waits this long on the worker thread before a retry.
     */
    private const val ERROR_DELAY_TIME = 30000L
    private const val BUFFER_SIZE = 4096

    const val IMAGE_FILE_NAME = "image_file"
    internal val pref = CDApp.customerDisplayApp.getSharedPreferences(IMAGE_FILE_NAME, Context.MODE_PRIVATE)
    /**
     * Starts as "", which getImage maps to the bundled default image. isBackgroundNotImageLoaded
     * reads its latest value directly.
     */
    internal val imagePathRelay = BehaviorRelay.createDefault<String>("")

    /**
     * Holds only the settings chain. refreshImageFromSettings clears it first, so an earlier chain
     * is disposed before a new one starts.
     */
    private val compositeDisposable = CompositeDisposable()

    private const val BACKGROUND_IMAGE_FOLDER_NAME = "backgroundImageFolder"
    private const val TEMPORARY_BACKGROUND_IMAGE_FOLDER_NAME = "temporaryBackgroundImageFolder"
    internal val BACKGROUND_IMAGE_FOLDER = File(CDApp.customerDisplayApp.filesDir.absolutePath, BACKGROUND_IMAGE_FOLDER_NAME)
    /**
     * A download is written here first and is only copied into BACKGROUND_IMAGE_FOLDER once it is
     * complete.
     */
    internal val TEMPORARY_BACKGROUND_IMAGE_FOLDER = File(CDApp.customerDisplayApp.filesDir.absolutePath, TEMPORARY_BACKGROUND_IMAGE_FOLDER_NAME)
    private const val IMAGE_PATH_KEY = "image_path"

    init {
        // Only the background folder is made up front; saveImageFromServer creates the temporary
        // one when it needs it.
        BACKGROUND_IMAGE_FOLDER.mkdirs()
    }

    /**
     * Fires when saveImagePath writes the key, which turns a stored path into a relay emission and
     * so into a new image for subscribeImage.
     */
    internal val imagePathChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (IMAGE_PATH_KEY == key) {
            imagePathRelay.accept(sharedPreferences.getString(IMAGE_PATH_KEY, "")!!)
        }
    }

    /**
     * If the uri cannot be resolved to a path, the `!!` throws inside create, and the Single
     * delivers that as an error instead of copying.
     */
    fun saveLocalImage(uri: Uri): Single<Boolean> {
        return Single.create<File> {
            val applicationContext = CDApp.customerDisplayApp.applicationContext
            it.onSuccess(File(getImagePathFromUri(applicationContext, uri)!!))
        }
            .flatMap { imageFileToCopy -> copySavedImage(imageFileToCopy) }
    }

    /**
     * Emits an error if the source is missing, false if the copy cannot be found afterwards, and
     * true otherwise. The path is saved only when the name changes: copying a.jpg over a stored
     * b.jpg deletes b.jpg and saves the new path, while copying a.jpg again leaves the preference
     * untouched.
     */
    internal fun copySavedImage(imageFileToCopy: File): Single<Boolean> {
        return Single.create<Boolean>
        {
            // Made again here because the folder may have been removed since init.
            BACKGROUND_IMAGE_FOLDER.mkdirs()
            if (!imageFileToCopy.exists()) {
                it.onError(FileNotFoundException("imageFileToCopy not exists"))
                return@create
            }

            // A file with the same name in the folder is overwritten, so re-copying the same image
            // replaces it in place.
            FileUtils.copyFileToDirectory(imageFileToCopy, BACKGROUND_IMAGE_FOLDER)

            val newSavedImage = File(BACKGROUND_IMAGE_FOLDER, imageFileToCopy.name)

            if (!newSavedImage.exists()) {
                it.onSuccess(false)
                return@create
            }

            if (clearIfNeeded(newSavedImage)) {
                saveImagePath(newSavedImage.absolutePath)
            }
            it.onSuccess(true)
        }
    }

    /**
     * Emits one Drawable per distinct path. A failed decode is logged and replaced by the default
     * image, so one bad path does not end the stream.
     */
    fun subscribeImage(): Flowable<Drawable> {
        return imagePathRelay.toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()
            .flatMapSingle { getImage(it).doOnError { e -> logException(this, e) }.onErrorReturnItem(getDefaultImage()) }
            .doOnSubscribe {
                pref.unregisterOnSharedPreferenceChangeListener(imagePathChangeListener)
                // Re-reads the stored path on every subscription, so a new subscriber starts from
                // what is saved even if changes came while nobody was listening.
                imagePathRelay.accept(pref.getString(IMAGE_PATH_KEY, "")!!)
                pref.registerOnSharedPreferenceChangeListener(imagePathChangeListener)
            }
            .doOnCancel {
                pref.unregisterOnSharedPreferenceChangeListener(imagePathChangeListener)
            }
    }

    /**
     * Blocks the calling thread for the offline check, and does nothing more while offline.
     * Online, settings ids whose file is already in the background folder are skipped. An empty id
     * resets to the default image, and any other id is downloaded.
     */
    fun refreshImageFromSettings() {
        compositeDisposable.clear()
        if (ShopRepository.isOffline().subscribeOn(Schedulers.io()).blockingGet()) {
            AdRepository.clearAdData()
            return//пока не переключились в онлайн, дальше не идем
        }

        SettingsRepository.subscribeBackgroundImageFileId()
            .filter { isBackgroundNotImageLoaded(it) }
            .doOnNext {
                if (it.isEmpty()) {
                    // An empty id means no background is set: the relay gets "" at once and the
                    // stored path is cleared too.
                    imagePathRelay.accept("")
                    saveImagePath("")
                }
            }
            .filter { it.isNotEmpty() }
            .flatMapSingle { loadBackgroundImageFile(it) }
            .subscribeOn(Schedulers.io())
            .retry { t: Throwable ->
                logException(this, t)
                // Sleeps on the io thread and returns true, so the whole chain, settings included,
                // is resubscribed 30 s after each error.
                Thread.sleep(ERROR_DELAY_TIME)
                true
            }
            .subscribe({
                Log.d(TAG, "result: $it")
                if (!it) {
                    // A false result, such as a non-image body, waits 30 s and then restarts.
                    // Restarting clears compositeDisposable, which disposes this very
                    // subscription.
                    Thread.sleep(ERROR_DELAY_TIME)
                    refreshImageFromSettings()
                }
            },
                {
                    logException(this, it)
                })
            .addTo(compositeDisposable)
    }

    /**
     * True when no path is shown, when the folder is missing, or when no file in it has exactly
     * this id as its name. With id "abc" and a folder holding "abc" it returns false; an empty id
     * matches no file, so it passes and reaches the reset.
     */
    internal fun isBackgroundNotImageLoaded(backgroundImageId: String): Boolean {
        if (imagePathRelay.value!!.isEmpty()) {
            return true
        }
        if (!BACKGROUND_IMAGE_FOLDER.exists()) {
            return true
        }
        return BACKGROUND_IMAGE_FOLDER.listFiles { _, name -> name == backgroundImageId }.isEmpty()
    }

    /**
     * Only a body whose top-level media type is "image" is saved, so "image/png" passes and
     * "text/html" yields false.
     */
    internal fun loadBackgroundImageFile(backgroundImageFileId: String): Single<Boolean> {
        return RetrofitService.service.getBackgroundImage(backgroundImageFileId)
            .flatMap { body ->
                if (body.contentType()?.type() == "image")
                    saveImageFromServer(backgroundImageFileId, body)
                else
                    Single.just(false)
            }
    }

    /**
     * The downloaded file is named after the id, which is the name isBackgroundNotImageLoaded
     * later looks for. An IOException becomes false and then a FileNotFoundException. doOnEvent
     * removes the temporary file on both success and error, once it has been copied or has failed.
     */
    internal fun saveImageFromServer(backgroundImageFileId: String, body: ResponseBody): Single<Boolean> {
        val imageFile = resolveInFolder(TEMPORARY_BACKGROUND_IMAGE_FOLDER, backgroundImageFileId)
            ?: return Single.error(FileNotFoundException("invalid image file name: $backgroundImageFileId"))
        return Single.create<Boolean>
        {
            try {
                if (TEMPORARY_BACKGROUND_IMAGE_FOLDER.exists()) {
                    // Emptied first so only the current download ever sits in the temporary
                    // folder.
                    FileUtils.cleanDirectory(TEMPORARY_BACKGROUND_IMAGE_FOLDER);
                } else {
                    TEMPORARY_BACKGROUND_IMAGE_FOLDER.mkdirs()
                }

                body.byteStream().use { inputStream ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    FileOutputStream(imageFile).use { output ->
                        while (!it.isDisposed) {
                            val read = inputStream.read(buffer)
                            if (read != -1) {
                                output.write(buffer, 0, read)
                            } else {
                                output.flush()
                                Log.i(TAG, "image file downloaded, absolutePath: $imageFile")
                                it.onSuccess(true)
                                return@create
                            }
                        }
                        // the subscriber went away before the download finished
                        FileUtils.deleteQuietly(imageFile)
                    }
                }
            } catch (e: IOException) {
                it.onSuccess(false)
            }
        }.flatMap {
            if (!it)
                Single.error(FileNotFoundException())
            else
                copySavedImage(imageFile)
        }
            .doOnEvent { _, u ->
                u?.let { logException(this, it) }
                FileUtils.deleteQuietly(imageFile)
            }
    }

    /**
     * Compares canonical paths with a trailing separator. With folder /f/t, the name "../t2/x"
     * resolves to /f/t2/x, which does not start with "/f/t/" and gives null. The names "" and "."
     * resolve to the folder itself, which lacks the separator and is rejected too.
     */
    private fun resolveInFolder(folder: File, name: String): File? {
        val file = File(folder, name)
        val basePath = folder.canonicalPath + File.separator
        return if (file.canonicalPath.startsWith(basePath)) file else null
    }

    @Suppress("DEPRECATION")
    internal fun getImage(imagePath: String): Single<Drawable> {
        return Single.create<Drawable>
        {
            // An empty path means "no image set", so it yields the default image rather than an
            // error.
            if (imagePath.isEmpty()) {
                it.onSuccess(getDefaultImage())
                return@create
            }
            val file = File(imagePath)
            if (!file.exists()) {
                it.onError(FileNotFoundException())
                return@create
            }

            val bitmap = BitmapFactory.decodeFile(imagePath)
            // A file that is no image is an error too, so the default image shows instead.
            if (bitmap == null) {
                it.onError(IOException("image $imagePath can't be decoded"))
                return@create
            }
            it.onSuccess(BitmapDrawable(CDApp.customerDisplayApp.resources, bitmap))
        }
    }

    @Suppress("DEPRECATION")
    internal fun getDefaultImage(): BitmapDrawable {
        // Decodes the bundled resource anew on every call.
        val bitmap = BitmapFactory.decodeResource(CDApp.customerDisplayApp.resources, R.drawable.default_bg)
        return BitmapDrawable(CDApp.customerDisplayApp.resources, bitmap)
    }

    internal fun saveImagePath(path: String) {
        // apply updates the in-memory value and notifies listeners straight away, so the relay
        // changes before the disk write finishes.
        pref.edit().putString(IMAGE_PATH_KEY, path).apply()
    }

    /**
     * Compares file names only, not full paths. When they differ it runs clear() and returns true.
     */
    internal fun clearIfNeeded(file: File): Boolean {
        val imagePath = pref.getString(IMAGE_PATH_KEY, "")
        if (file.name != File(imagePath).name) {
            clear()
            return true
        }
        return false
    }

    fun clear() {
        val imagePath = pref.getString(IMAGE_PATH_KEY, "")
        // Wipes every key in this preferences file, then deletes the file the old path pointed to.
        pref.edit().clear().apply()
        FileUtils.deleteQuietly(File(imagePath))
    }

    /**
     * Maps a uri to a filesystem path according to its provider. Returns null for document uris
     * from other providers, for non-primary storage volumes and for unknown schemes.
     */
    internal fun getImagePathFromUri(context: Context, uri: Uri): String? {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri);
                // A doc id "primary:Pictures/a.jpg" splits into "primary" and "Pictures/a.jpg",
                // which gives the external storage root plus "/Pictures/a.jpg".
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
                val type = split[0];

                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // An id like "raw:/storage/emulated/0/Download/a.jpg" holds the file's path itself.
                if (id.startsWith("raw:")) return id.removePrefix("raw:")
                // Any id other than "raw:" must be numeric, because Long.valueOf throws
                // NumberFormatException on anything else.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                val selection = "_id=?"
                // A doc id such as "image:42" queries the images table with _id = "42"; the type
                // prefix is not checked.
                val selectionArgs = arrayOf(split[1]);

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            if (isGooglePhotosUri(uri)) {
                // For this authority the last path segment is returned as the path.
                return uri.lastPathSegment;
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path;
        }
        return null
    }

    /**
     * Reads the _data column of the first row. A null cursor gives null, and the cursor is closed
     * in finally whatever happens.
     */
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor == null) return null
            cursor.moveToFirst()
            val index = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(index)
        } finally {
            cursor?.close()
        }
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.getAuthority();
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.getAuthority();
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.getAuthority();
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.getAuthority();
    }
}
