/*
 * Shared helpers for exception logging, little-endian byte decoding, hex encoding, UTC time,
 * display metrics, recursive directory deletion, URL splitting and validation, digit-only checks
 * and day-of-week conversion. getDisplayMetrics reads CDApp.customerDisplayApp, so CDApp.onCreate
 * must have run first. DEVICE_ID calls SettingsRepository once, on first access, and keeps that
 * value.
 */
package ru.wellalix.customerdisplay

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern
import ru.wellalix.customerdisplay.repositories.SettingsRepository

/**
 * Упрощение для логирования ошибки
 */
fun logException(source: Any, throwable: Throwable) {
    // The warning is tagged with the simple class name of source, so the stack trace shows which
    // object reported it.
    Log.w(source.javaClass.simpleName, throwable)
}

@JvmName("logExceptionOf")
fun Any.logException(error: Throwable) = logException(this, error)

/**
 * Собирает целое число из байтов массива, младший байт идёт первым
 */
fun binToInt(data: ByteArray, offset: Int, size: Int): Int {
    var value = 0
    // Bytes are read from last to first, shifting the earlier result left each time. For example,
    // bytes 0x34, 0x12 with offset 0 and size 2 give 0x1234.
    var i = offset + size - 1
    var size = size
    while (size >= 1) {
        value = value shl 8
        // A negative byte gets 256 added so it counts as unsigned. Since i is already decremented,
        // i + 1 is the byte just read.
        value = value or if (data[i--] < 0) data[i + 1] + 256 else data[i + 1].toInt()
        size--
    }
    return value
}

/**
 * Приведение байтового массива в шестнадцатеричный вид
 */
private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHex(): String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // Masking with 0xF0 before the shift keeps the sign bits of negative bytes out of the
        // index. Byte -1 gives index 15 for both digits, producing "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }
    return result.toString()
}

/**
 * Возвращает время в милисекундах относительно тайм зоны
 */
fun getUtcTimeInMillis(): Long = getUtcCalendarInstance().timeInMillis

/**
 * Computed again on every read, not cached.
 */
val utcTimeInMillis: Long
    @JvmName("utcTimeInMillis") get() = getUtcTimeInMillis()

/**
 * Insatnse календаря с тайм зоной
 */
fun getUtcCalendarInstance(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"))

/**
 *Возвращает значение метрики дисплея
 */
fun getDisplayMetrics(): DisplayMetrics {
    // Throws if CDApp.customerDisplayApp has not yet been set by CDApp.onCreate.
    val wm = CDApp.customerDisplayApp.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val metrics = DisplayMetrics()
    display.getMetrics(metrics)

    return metrics
}

/**
 * Удаляет указанную директорию вместе со всеми вложениями
 */
fun deleteDirectory(path: File): Boolean {
    // Subdirectories are emptied recursively first, because File.delete removes only empty
    // directories. Failures on children are not reported; only the final delete of path decides
    // the result, which is false for a missing path.
    if(path.exists()) {
        val files = path.listFiles()
        for(i in files.indices) {
            if(files[i].isDirectory) {
                deleteDirectory(files[i])
            }
            else {
                files[i].delete()
            }
        }
    }
    return(path.delete())
}

/**
 * Идентификатор устройства
 */
val DEVICE_ID: String by lazy { SettingsRepository.getSerial() }

/**
 * Разделяет ссылку на базовый адрес и путь
 */
fun splitURL(url: String): Pair<String, String> {
    val lines = url.split("://")
    val httpPart = lines[0] + "://"
    val remain = lines[1].split("/")
    var pathPart = ""
    if (remain.size > 1) {
        remain.subList(1, remain.size).forEach {
            pathPart += if (pathPart.isEmpty()) it else "/$it"
        }
    }
    return Pair(first = httpPart + remain[0] + "/",
            second = if (pathPart.isBlank()) "." else pathPart)
}

/**
 * Pattern валидации ссылки
 */
private const val URL_REGEX = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
private val URL_PATTERN = Pattern.compile(URL_REGEX)

/**
 * matches() requires the whole string to fit URL_REGEX, so leading text or a trailing space makes
 * it fail.
 */
fun isValidUrl(url: String): Boolean {
    try {
        return URL_PATTERN.matcher(url).matches()
    } catch (ignored: RuntimeException) {
    }
    return false
}

/**
 * Pattern валидации числа
 */
private val NUMBER_REGEX = "^[0-9]*$"
private val NUMBER_PATTERN = Pattern.compile(NUMBER_REGEX)

fun isNumber(number: String): Boolean {
    try {
        // The input is trimmed first. An empty or all-space string returns true, since the pattern
        // allows zero digits.
        return NUMBER_PATTERN.matcher(number.trim()).matches()
    } catch (ignored: RuntimeException) {
    }
    return false
}

@JvmName("isNumberOf")
fun String.isNumber(): Boolean = isNumber(this)

/**
 * Преобразует номер дня недели в нужный формат
 */
fun convertDayOfWeek(dayOfWeek: Int) =
        if (dayOfWeek.equals(Calendar.SUNDAY)) // В настройках задаем дни от ПН(1) до ВС(7)
            /**
             * Calendar numbers days from Sunday 1 to Saturday 7. Other days drop by one, so Monday
             * 2 becomes 1. Sunday 1 maps to Calendar.SATURDAY, which is 7.
             */
            Calendar.SATURDAY
        else
            dayOfWeek - 1
