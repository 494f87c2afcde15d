/*
 * Writes a downloaded template body to disk for one question, but only when the response is typed
 * application/octet-stream.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.ResponseBody
import ru.wellalix.customerdisplay.model.pojo.Question

/**
 * Запись шаблонов на диск
 */
internal class TemplateBodyWriter(private val question: Question): Function<ResponseBody, Single<Boolean>> {
    override fun apply(body: ResponseBody): Single<Boolean> {
        // Any other content type emits false; unlike the ad file path, no size is recorded here.
        if (body.contentType() != MediaType.parse("application/octet-stream")) {
            return Single.just(false)
        }
        return AdRepository.writeResponseBodyToDisk(question, body)
    }
}
