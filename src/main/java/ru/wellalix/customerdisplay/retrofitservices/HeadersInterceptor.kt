/*
 * Stamps every outgoing request with a device id, a UTC millisecond timestamp and an access token
 * hashed from both, then hands it on down the OkHttp chain.
 */
package ru.wellalix.customerdisplay.retrofitservices

import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest

import okhttp3.Interceptor
import okhttp3.Response

import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.toHex
import ru.wellalix.customerdisplay.utcTimeInMillis

class HeadersInterceptor : Interceptor {
    companion object {
        private const val DEVICE_ID_HEADER = "DeviceID"
        private const val TIMESTAMP_HEADER = "TimeStamp"
        private const val ACCESS_TOKEN_HEADER = "ACCESS-TOKEN"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Read once so the timestamp header and the token hash use the identical string.
        val currentTime = utcTimeInMillis.toString()

        // addHeader appends rather than replaces, so a request that already carries one of these
        // names ends up with two values.
        val requestBuilder = original.newBuilder()
            .addHeader(DEVICE_ID_HEADER, DEVICE_ID)
            .addHeader(TIMESTAMP_HEADER, currentTime)
            .addHeader(ACCESS_TOKEN_HEADER, generateAccessToken(currentTime))

        val request = requestBuilder.build()
        return chain.proceed(request)
    }

    // Token is the SHA-1 of the timestamp followed by the device id
    private fun generateAccessToken(currentTimeInMillis: String): String {
        return SHA1(currentTimeInMillis + DEVICE_ID)
    }

    private fun SHA1(text: String): String {
        val md: MessageDigest = MessageDigest.getInstance("SHA-1")
        // ISO-8859-1 encodes one byte per character, so text.length equals the byte count fed to
        // the digest.
        md.update(text.toByteArray(Charset.forName("iso-8859-1")), 0, text.length)
        val sha1hash: ByteArray = md.digest()
        return sha1hash.toHex()
    }
}
