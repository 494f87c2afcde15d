/*
 * Declares the server endpoints as Retrofit calls; every relative path is resolved against the
 * localhost placeholder base and then moved to the real server by the client's interceptor.
 * One-shot calls return Single, while the ad list and events return Observable, and file downloads
 * come back as unparsed ResponseBody.
 */
package ru.wellalix.customerdisplay.retrofitservices.api

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

import ru.wellalix.customerdisplay.model.pojo.AdReportRequest
import ru.wellalix.customerdisplay.model.pojo.AdsRequest
import ru.wellalix.customerdisplay.model.pojo.EventsRequest
import ru.wellalix.customerdisplay.model.pojo.PushTokenRequest
import ru.wellalix.customerdisplay.model.pojo.QuestionnaireReportRequest
import ru.wellalix.customerdisplay.model.pojo.QuestionnaireRequest
import ru.wellalix.customerdisplay.model.pojo.SelectShopRequest
import ru.wellalix.customerdisplay.model.pojo.SettingsRequest
import ru.wellalix.customerdisplay.model.pojo.ShopsResponse
import ru.wellalix.customerdisplay.model.pojo.SignInRequest
import ru.wellalix.customerdisplay.model.pojo.StatusRequest

interface CustomerDisplayApi {
    /**
     * Most endpoints send Cache-Control: no-cache; getAdFile is the only one without it.
     */
    @Headers("Cache-Control: no-cache")
    @GET("background/{id}")
    fun getBackgroundImage(@Path("id") fileId: String):
            Single<ResponseBody>

    @Headers("Cache-Control: no-cache")
    @GET("getcontent/{type}/{id}")
    fun getContent(@Path("type") type: String,
                   @Path("id") fileId: Int):
            Single<ResponseBody>

    /**
     * encoded = true inserts path as given, so slashes in it stay path separators instead of being
     * escaped to %2F.
     */
    @GET("{path}")
    fun getAdFile(@Path("path", encoded = true) path: String):
            Single<ResponseBody>

    /**
     * POST and PUT share the device path: POST sends sign-in data, PUT sends the chosen shop.
     */
    @Headers("Cache-Control: no-cache")
    @POST("device")
    fun registerDevice(
            @Body signInRequest: SignInRequest):
            Single<SignInRequest.Response>

    @Headers("Cache-Control: no-cache")
    @PUT("device")
    fun selectShop(@Body selectShopRequest: SelectShopRequest):
            Single<SelectShopRequest.Response>

    @Headers("Cache-Control: no-cache")
    @GET("shops")
    fun getShops(): Single<ShopsResponse>

    /**
     * The schedule query parameter is fixed in the annotation, so every call sends the same value.
     */
    @Headers("Cache-Control: no-cache")
    @GET("shop_settings?schedule=Истина")
    fun getSettings(): Single<SettingsRequest.Response>

    @Headers("Cache-Control: no-cache")
    @GET("ads")
    fun getAdList(): Observable<AdsRequest.Response>

    /**
     * The date goes out as a header, not a query parameter, written as the decimal text of the
     * Long.
     */
    @Headers("Cache-Control: no-cache")
    @GET("events")
    fun getEvents(@Header("date") date: Long): Observable<EventsRequest.Response>

    @Headers("Cache-Control: no-cache")
    @POST("ads/report")
    fun sendAdReports(@Body adReportRequest: AdReportRequest):
            Single<AdReportRequest.Response>

    @Headers("Cache-Control: no-cache")
    @POST("survey")
    fun sendQuestionnaireReports(@Body questionnaireReportRequest: QuestionnaireReportRequest):
            Single<QuestionnaireReportRequest.Response>

    @Headers("Cache-Control: no-cache")
    @GET("questionnaire/{id}")
    fun getQuestionnaire(@Path("id") id: Int):
            Single<QuestionnaireRequest.Response>

    @Headers("Cache-Control: no-cache")
    @POST("device/push_token")
    fun sendPushToken(@Body pushTokenRequest: PushTokenRequest):
            Single<PushTokenRequest.Response>

    /**
     * Unlike getAdFile, this fetches an ad file by numeric id under ads/.
     */
    @Headers("Cache-Control: no-cache")
    @GET("ads/{id}")
    fun getAdFileById(@Path("id") fileId: Long):
            Single<ResponseBody>

    /**
     * The status travels only in a header; this POST has no body.
     */
    @Headers("Cache-Control: no-cache")
    @POST("send_status")
    fun sendStatus(@Header("Status") status: Int): Single<StatusRequest.Response>
}
