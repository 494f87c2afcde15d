/*
 * Keeps the device's Firebase push token in private shared preferences and delivers it to the
 * server until the server accepts it. updatePushToken asks Firebase for the current token and
 * hands it to sendPushToken, which acts only when the token differs from the stored one. In that
 * case it stores the token, clears the sent flag and starts a send. The send runs on the IO
 * scheduler and retries every 30 seconds after errors or rejected replies. On success it refreshes
 * the status report timer and sets the sent flag, which later replies also read.
 */
package ru.wellalix.customerdisplay.repositories

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.pojo.PushTokenRequest
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService

object PushTokenRepository{
    private const val PUSH_TOKEN_FILE_NAME = "push_token_file"
    private const val TOKEN_KEY = "token"
    private const val IS_TOKEN_SENT_KEY = "is_token_sent"
    private const val TAG = "PushTokenRepository"
    /**
     * Pause in milliseconds (30 s) before each retry, used both after transport errors and after
     * rejected replies.
     */
    private const val ERROR_DELAY_TIME: Long = 30000

    private val pref = CDApp.customerDisplayApp.getSharedPreferences(PUSH_TOKEN_FILE_NAME, Context.MODE_PRIVATE)
    private val compositeDisposable = CompositeDisposable()

    @SuppressLint("CheckResult")
    fun updatePushToken(isForced: Boolean) {
        // Forcing wipes the stored token, so sendPushToken sees any fetched non-null token as new
        // and sends it again.
        if (isForced)
            setPushToken(null)
        val instanceId = FirebaseInstanceId.getInstance()
            instanceId.instanceId
                .addOnSuccessListener {
                    sendPushToken(it.token)
                }
    }

    fun sendPushToken(pushToken: String?){
        // A null token, or one equal to the stored token, is ignored, so repeated calls with the
        // same token send nothing.
        if (pushToken != null && pushToken != getPushToken()){
            setPushToken(pushToken)
            setPushTokenSent(false)
            initializeSendingPushToken()
        }
    }

    private fun initializeSendingPushToken() {
        // Disposes any send still in progress, so only the most recently stored token keeps being
        // delivered.
        compositeDisposable.clear()
        getPushToken()?.let {
            RetrofitService.service.sendPushToken(PushTokenRequest(it))
                .subscribeOn(Schedulers.io())
                // Retry after a delay on any error
                .retry { _: Throwable ->
                    Thread.sleep(ERROR_DELAY_TIME)
                    // Returning true retries without limit, and the sleep blocks an IO thread for
                    // the whole delay.
                    true
                }
                .subscribe ({ response: PushTokenRequest.Response ->
                    if (response.operation.isSuccessful || isPushTokenSent()){
                        SendDeviceStatusReportInteractor.updateTimer()
                        Log.i(TAG, "push token sent")
                        setPushTokenSent(true)
                    }else{
                        // The reply was rejected and the flag is false: wait, then start a fresh
                        // send that reads the stored token again.
                        Thread.sleep(ERROR_DELAY_TIME)
                        initializeSendingPushToken()
                    }
                }, { t ->
                    logException(this, t)
                })
                .addTo(compositeDisposable)
        }
    }

    private fun isPushTokenSent(): Boolean{
        return pref.getBoolean(IS_TOKEN_SENT_KEY, false)
    }

    private fun setPushTokenSent(isTokenSent: Boolean){
        pref.edit().putBoolean(IS_TOKEN_SENT_KEY, isTokenSent).apply()
    }

    fun getPushToken(): String?{
        return pref.getString(TOKEN_KEY, null)
    }

    private fun setPushToken(token: String?){
        pref.edit().putString(TOKEN_KEY, token).apply()
    }
}
