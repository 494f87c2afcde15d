/*
 * Records the response length on the ad file, then writes the body to disk with no content-type
 * check, emitting the write result.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import ru.wellalix.customerdisplay.model.entities.AdFile

internal class AdFileUrlBodyWriter(private val adFile: AdFile): Function<ResponseBody, Single<Boolean>> {
    override fun apply(body: ResponseBody): Single<Boolean> {
        adFile.size = body.contentLength()
        return AdRepository.writeResponseBodyToDisk(adFile, body)
    }
}
