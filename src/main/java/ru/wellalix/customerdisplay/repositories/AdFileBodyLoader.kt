/*
 * Writes a downloaded ad file body to disk, but only when the response is typed
 * application/octet-stream, and emits the result of the write.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.ResponseBody
import ru.wellalix.customerdisplay.model.entities.AdFile

/**
 * Запись файлов рекламы на диск
 */
internal class AdFileBodyLoader(private val adFile: AdFile): Function<ResponseBody, Single<Boolean>> {
    override fun apply(body: ResponseBody): Single<Boolean> {
        // Any other or missing content type emits false, and nothing is written.
        if (body.contentType() != MediaType.parse("application/octet-stream")) {
            return Single.just(false)
        }
        // The size comes from the response header; OkHttp reports -1 when the length is unknown.
        adFile.size = body.contentLength()
        return AdRepository.writeResponseBodyToDisk(adFile, body)
    }
}
