/*
 * Shows a searchable list of shops and passes user actions to a ShopsListPresenter, which drives
 * the screen back through the ShopsListView callbacks. The presenter is taken from
 * PresentersStorage by viewId, or created new, and is bound only between onResume and onPause.
 * shopsList is the same list object the adapter filters, so updateShopsList refills it in place
 * and has the adapter re-apply the current query. Errors appear either as an inline panel with a
 * message or as a long Snackbar over the content view.
 */
package ru.wellalix.customerdisplay.ui.shops

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_shop_list.*
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.ui.BaseActivity
import ru.wellalix.customerdisplay.ui.IPresenter
import ru.wellalix.customerdisplay.ui.IView
import ru.wellalix.customerdisplay.ui.PresentersStorage

class ShopsListActivity : BaseActivity(), ShopsListView {
    private lateinit var shopsListAdapter: ShopsListAdapter
    private lateinit var shopsListPresenter: ShopsListPresenter
    /**
     * Passed to ShopsListAdapter by reference, so the adapter sees every change made here; it
     * starts empty, so no rows show until updateShopsList runs.
     */
    private val shopsList = mutableListOf<Shop>()

    private val onShopClickedListener = object : ShopsListAdapter.OnShopClickListener {
        override fun onShopClicked(shop: Shop) {
            shopsListPresenter.shopClicked(shop)
        }
    }

    /**
     * Only afterTextChanged is forwarded, once per edit, with the whole current text of the search
     * field.
     */
    private val queryTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            shopsListPresenter.queryTextChanged(s!!.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    override fun onResume() {
        super.onResume()
        // The presenter is bound before the watcher is added, and onPause removes the watcher
        // before unbinding, so query changes never reach an unbound presenter; attachPresenter
        // must already have set shopsListPresenter, as reading a lateinit before assignment
        // throws.
        shopsListPresenter.bind(this)
        etSearch.addTextChangedListener(queryTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        etSearch.removeTextChangedListener(queryTextWatcher)
        shopsListPresenter.unbind()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
    }

    /**
     * shopsListAdapter is lateinit and assigned only here, so the view callbacks that use it throw
     * if called before this runs.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        shopsListAdapter = ShopsListAdapter(shopsList, onShopClickedListener)
        rvShopsList.layoutManager = LinearLayoutManager(this)
        rvShopsList.adapter = shopsListAdapter
        ivBack.setOnClickListener {
            onBackPressed()
        }
        btnRefresh.setOnClickListener {
            shopsListPresenter.refreshClicked()
        }
    }

    override fun back() {
        onBackPressed()
    }

    override fun filterByQuery(queryText: String) {
        shopsListAdapter.filterByQuery(queryText)
    }

    override fun updateCurrentShop(storeKey: String) {
        shopsListAdapter.updateStoreKey(storeKey)
    }

    override fun showShopsList(show: Boolean) {
        etSearch.visibility = if (show) View.VISIBLE else View.GONE
        rvShopsList.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * update re-applies the last query to the refilled list, so with "ma" typed only the new shops
     * whose names contain it appear.
     */
    override fun updateShopsList(shops: List<Shop>) {
        shopsList.clear()
        shopsList.addAll(shops)
        shopsListAdapter.update()
    }

    override fun showLoading(show: Boolean) {
        pbLoading.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(show: Boolean, error: String) {
        network_error_message.text = error
        networkError.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun shopSelected() {
        onBackPressed()
    }

    override fun showNetworkErrorMessage() {
        Snackbar.make(findViewById(android.R.id.content)!!, getString(R.string.loading_network_error), Snackbar.LENGTH_LONG)
                .show()
    }

    override fun setErrorMessage(errorMessage: String) {
        Snackbar.make(findViewById(android.R.id.content)!!, errorMessage, Snackbar.LENGTH_LONG)
                .show()
    }

    override fun attachPresenter() {
        // A presenter stored under this viewId is reused; a missing entry falls back to a new
        // ShopsListPresenter.
        shopsListPresenter = PresentersStorage.getPresenter(viewId!!) as ShopsListPresenter?
                ?: ShopsListPresenter()
    }

    override fun getPresenter(): IPresenter<out IView> = shopsListPresenter
}
