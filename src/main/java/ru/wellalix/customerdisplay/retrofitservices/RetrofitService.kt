/*
 * Builds Retrofit clients for the customer display API: each OkHttp client first rewrites the
 * placeholder localhost URL to a real server, then adds signed headers, and Retrofit turns the API
 * interface into Rx calls with Jackson bodies. The shared service reads the server address from
 * settings on every request, while getDebugService pins a given URL.
 */
package ru.wellalix.customerdisplay.retrofitservices

import java.util.concurrent.TimeUnit

import io.reactivex.schedulers.Schedulers

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.api.CustomerDisplayApi

object RetrofitService {

    const val BASE_URL = "https://ads.corp.wellalix-cloud.ru/api/hs/customer_display/"

    /**
     * Created once on first access and reused afterwards.
     */
    val service : CustomerDisplayApi by lazy {
        val builder = getClientBuilder()
        builder.addInterceptor(HeadersInterceptor())
        addLoggingInterceptorIfNeeded(builder)
        val client = builder.build()
        buildClient(client).build().create(CustomerDisplayApi::class.java)
    }

    /**
     * Builds a fresh client on each call, aimed at debugUrl.
     */
    fun getDebugService(debugUrl: String): CustomerDisplayApi {
        val clientBuilder = getClientBuilder(debugUrl)
        clientBuilder.addInterceptor(HeadersInterceptor())
        addLoggingInterceptorIfNeeded(clientBuilder)
        val client = clientBuilder.build()
        return buildClient(client).build().create(CustomerDisplayApi::class.java)
    }

    private fun getClientBuilder(urlString: String = ""): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // Rewrites the placeholder base URL to the given or stored server address
        builder.addInterceptor(Interceptor{ chain ->
            val original = chain.request()
            // An empty urlString means the address is read from the settings table, blocking the
            // calling OkHttp thread; a failed read falls back to BASE_URL.
            val url = urlString.ifEmpty { Database.roomDatabase.getSettingsDao().getAddress()
                .subscribeOn(Schedulers.io())
                .onErrorReturn{ BASE_URL }
                .blockingFirst() }
            val builder: HttpUrl.Builder = original.url().newBuilder()
            // An unparsable address leaves the placeholder scheme, host and port in place.
            HttpUrl.parse(url)?.scheme()?.let { builder.scheme(it) }
            HttpUrl.parse(url)?.host()?.let { builder.host(it) }
            HttpUrl.parse(url)?.port()?.let { builder.port(it) }
            // The server path replaces the request path, and the original path is then appended
            // after it: a stored base with path /api/x/ and a request for /shops give
            // /api/x/shops.
            HttpUrl.parse(url)?.encodedPath()?.let { encodedPath ->
                builder.encodedPath(encodedPath)
                val pathSegment = original.url().encodedPath()
                builder.addPathSegments(pathSegment.replaceFirst("/".toRegex(), "")) }
            val request: Request = original.newBuilder()
                .method(original.method(), original.body())
                .url(builder.build())
                .build()
            chain.proceed(request)
        })
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        return builder
    }

    /**
     * The localhost base only satisfies Retrofit's need for a base URL; the rewrite interceptor
     * replaces it on every request.
     */
    private fun buildClient(httpClient: OkHttpClient) : Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(JacksonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
    }

    private fun addLoggingInterceptorIfNeeded(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder{
        return clientBuilder
    }
}
