/*
 * Holds the device's selected shop in the Room database and ties it to the shop calls on the
 * server. registerShop and selectShop call the server and, only when the operation succeeds,
 * refresh the status report timer and save the shop locally. registerShopOffline saves a fixed
 * offline placeholder instead, with no server call. Reads come from the database either as a
 * one-shot Single or as a Flowable that follows changes. makeShopOfflineIfExists and clear
 * subscribe to their own database work on the IO scheduler and return nothing, so callers cannot
 * wait for them to finish.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.interactors.SendDeviceStatusReportInteractor
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.model.pojo.SelectShopRequest
import ru.wellalix.customerdisplay.model.pojo.ShopsResponse
import ru.wellalix.customerdisplay.model.pojo.SignInRequest
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService

object ShopRepository {
    /**
     * Fixed key and name of the placeholder shop that marks a device working without server
     * registration.
     */
    private const val SHOP_OFFLINE_KEY = "offline_key"
    private const val SHOP_OFFLINE_NAME = "offline_name"

    fun registerShop(deviceModel: String, deviceSerial: String,
                     deviceName: String, shopKey: String): Single<SignInRequest.Response> {
        val request = SignInRequest(deviceModel, deviceSerial, deviceName, shopKey)
        return RetrofitService.service.registerDevice(request)
            .doOnSuccess {
                // Saves only when the operation succeeded and the reply carries a shop. The stored
                // key is the one the caller passed, name and address come from the reply, and
                // offline is false.
                if (it.operation.isSuccessful){
                    it.shop?.let { shop ->
                        SendDeviceStatusReportInteractor.updateTimer()
                        saveShop(Shop(shopKey, shop.name, false, shop.address))
                    }
                }
            }
    }

    fun registerShopOffline(): Single<Boolean> {
        // Saving happens inside create, so it runs on whichever scheduler the caller subscribes on
        // and emits true once it is done.
        return Single.create { emitter ->
            val shop = Shop(SHOP_OFFLINE_KEY, SHOP_OFFLINE_NAME, true, "")
            saveShop(shop)
            emitter.onSuccess(true)
        }
    }

    private fun saveShop(shop: Shop){
        Database.roomDatabase.shopsDao.saveShop(shop)
    }

    fun getShop(): Single<Shop> =
        Database.roomDatabase.shopsDao.getShop()

    fun subscribeShop(): Flowable<Shop> =
        Database.roomDatabase.shopsDao.subscribeShop()

    fun getAvailableShops(): Single<ShopsResponse> =
        RetrofitService.service.getShops()

    fun isOffline(): Single<Boolean> {
        return getShop().map {
            it.offline
        }.onErrorReturn {
            true
        }
    }

    fun selectShop(shop: Shop): Single<SelectShopRequest.Response>{
        return RetrofitService.service.selectShop(SelectShopRequest(shop.key))
            .flatMap {
                // The reply is passed on unchanged whether it succeeded or not; only a success
                // stores the shop.
                if (it.operation.isSuccessful) {
                    SendDeviceStatusReportInteractor.updateTimer()
                    saveShop(shop)
                }
                Single.just(it)
            }
    }

    fun makeShopOfflineIfExists(){
        Completable.create {
            // Passes the offline placeholder to the DAO.
            Database.roomDatabase.shopsDao.makeShopOfflineIfExists(Shop(SHOP_OFFLINE_KEY, SHOP_OFFLINE_NAME, true, ""))
            it.onComplete()
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    fun clear(){
        Completable.create {
            Database.roomDatabase.shopsDao.clearAll()
            it.onComplete()
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }
}
