/*
 * Signs the device in to a shop through ShopRepository. On a successful operation it refreshes
 * ads, settings and events, and it logs the attempt with its input method type. The one-argument
 * signIn uses the type stored by setSignInMethodType, which is manual until set. There is also an
 * offline sign-in and a stream of shop updates pushed from the server.
 */
package ru.wellalix.customerdisplay.interactors

import android.os.Build
import io.reactivex.Flowable
import io.reactivex.Single
import ru.wellalix.customerdisplay.DEVICE_ID
import ru.wellalix.customerdisplay.logLoginEvent
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.model.pojo.SignInRequest
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository

class SignInInteractor {

    /**
     * These values are passed as inputMethodType to logLoginEvent.
     */
    companion object {
        const val KEY_INPUT_METHOD_TYPE_MANUAL: Int = 1
        const val KEY_INPUT_METHOD_TYPE_QR: Int = 2
        const val KEY_INPUT_METHOD_TYPE_SERVER_SIDE: Int = 3
    }

    /**
     * Set this before calling signIn(shopKey), or that attempt is logged as manual.
     */
    private var signInMethodType: Int = KEY_INPUT_METHOD_TYPE_MANUAL

    fun signIn(shopKey: String): Single<SignInRequest.Response> = signIn(shopKey, signInMethodType)

    /**
     * Model and device name come from Build, the serial from DEVICE_ID. The side effects run only
     * after a response arrives. Network errors skip both of them and go straight to the caller.
     */
    fun signIn(shopKey: String, inputMethodType: Int): Single<SignInRequest.Response> = ShopRepository
        .registerShop(
            deviceModel = Build.MODEL,
            deviceSerial = DEVICE_ID,
            deviceName = Build.DEVICE,
            shopKey = shopKey
        )
        .doOnSuccess {
            // A response whose operation failed still reaches the caller, but nothing is
            // refreshed.
            if (it.operation.isSuccessful) {
                AdRepository.refreshAdData()
                SettingsRepository.refreshSettings()
                EventsRepository.refreshEvents()
            }
        }
        .doOnSuccess {
            // Logged on every successful response, including failed operations; isSuccess carries
            // the outcome.
            logLoginEvent(isSuccess = it.operation.isSuccessful, inputMethodType = inputMethodType)
        }

    /**
     * The Boolean result is logged with no input method type.
     */
    fun signInOffline(): Single<Boolean> = ShopRepository.registerShopOffline()
        .doOnSuccess { logLoginEvent(it) }

    fun setSignInMethodType(methodType: Int) {
        signInMethodType = methodType
    }

    fun subscribeServerSignInChannelResult(): Flowable<Shop> = ShopRepository.subscribeShop()

}
