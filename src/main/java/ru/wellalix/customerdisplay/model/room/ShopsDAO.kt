package ru.wellalix.customerdisplay.model.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable
import io.reactivex.Single

import ru.wellalix.customerdisplay.model.entities.Shop

@Dao
abstract class ShopsDAO : BaseDAO<Shop> {

    @Query("SELECT * from shop")
    abstract fun subscribeShop(): Flowable<Shop>

    @Query("SELECT * from shop")
    abstract fun getShop(): Single<Shop>

    @Query("DELETE FROM shop")
    abstract fun clearAll(): Int

    /**
     * clearAll and insert run in one transaction, so readers never see the table without a shop.
     */
    @Transaction
    open fun saveShop(shop: Shop) {
        clearAll()
        insert(shop)
    }

    // Replaces the stored shop only when one was stored before
    @Transaction
    open fun makeShopOfflineIfExists(shop: Shop) {
        // clearAll returns the number of deleted rows, so 0 means no shop was stored.
        if (clearAll() > 0) {
            insert(shop)
        }
    }
}
