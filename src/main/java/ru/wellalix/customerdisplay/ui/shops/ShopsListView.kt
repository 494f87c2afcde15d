/*
 * Lists the operations a shop-list screen offers its presenter: toggling the loading, list and
 * error panels, showing messages, updating or filtering shops, and navigating back.
 */
package ru.wellalix.customerdisplay.ui.shops

import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.ui.IView

interface ShopsListView : IView {
    fun setErrorMessage(errorMessage: String)
    fun showLoading(show: Boolean)
    fun showShopsList(show: Boolean)
    fun showError(show: Boolean, error: String)
    fun showNetworkErrorMessage()
    fun shopSelected()
    fun updateCurrentShop(storeKey: String)
    fun filterByQuery(queryText: String)
    fun updateShopsList(shops: List<Shop>)
    fun back()
}
