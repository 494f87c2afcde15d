/*
 * Displays the filtered shops in a RecyclerView and tracks two keys: the shop already in use
 * (currentStoreKey) and the one the user has tapped (selectedStoreKey). Tapping a row selects it,
 * unless it is the current shop, and shows its select button; pressing that button hands the shop
 * to OnShopClickListener. shopList belongs to the caller and is read only when filterByQuery runs,
 * so a caller changes it and then calls update.
 */
package ru.wellalix.customerdisplay.ui.shops

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.model.entities.Shop

class ShopsListAdapter(private val shopList: MutableList<Shop>, private val onShopClickListener: OnShopClickListener) :
        RecyclerView.Adapter<ShopsListAdapter.ShopViewHolder>() {

    /**
     * The list actually shown; it changes only through filterByQuery.
     */
    private var filteredShopList = shopList.toMutableList()
    private var currentStoreKey = ""
    private var selectedStoreKey = ""
    private var queryText = ""

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        val shop = filteredShopList[position]
        holder.shopTitle.text = shop.name
        holder.shopAddress.text = shop.address
        // Listeners are set again on every bind because holders are recycled, and they read
        // adapterPosition at click time so they act on the row as it is then, not as it was when
        // bound.
        holder.itemView.setOnClickListener {
            //клик на текущем кассовом месте не медленяет
            if (filteredShopList[holder.adapterPosition].key.equals(currentStoreKey, true)) {
                return@setOnClickListener
            }
            selectedStoreKey = filteredShopList[holder.adapterPosition].key
            notifyDataSetChanged()
        }
        holder.btnShop.visibility = if (shop.key.equals(selectedStoreKey, true)) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        holder.setDefault()
        // A row whose key matches both keys gets the selected colour, since that branch is checked
        // first.
        when (shop.key) {
            selectedStoreKey -> holder.setSelected()
            currentStoreKey -> holder.setCurrent()
            else -> holder.setDefault()
        }

        holder.btnShop.setOnClickListener {
            onShopClickListener.onShopClicked(filteredShopList[holder.adapterPosition])
        }
    }

    interface OnShopClickListener {
        fun onShopClicked(shop: Shop)
    }

    fun update() {
        filterByQuery(queryText)
    }

    /**
     * Matching is a case-insensitive substring test on name: "ma" keeps "Market" and "SUMMA", and
     * an empty query keeps every shop.
     */
    fun filterByQuery(queryText: String) {
        this.queryText = queryText
        filteredShopList.clear()
        filteredShopList.addAll(shopList.filter {
            it.name.contains(queryText, true)
        })
        notifyDataSetChanged()
    }

    fun updateStoreKey(storeKey: String) {
        this.currentStoreKey = storeKey
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_shop, parent, false)
        return ShopViewHolder(view)
    }

    override fun getItemCount(): Int = filteredShopList.size

   class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shopTitle: TextView = itemView.findViewById(R.id.shopTitle)!!
        val btnShop: TextView = itemView.findViewById(R.id.btnSelectShop)!!
        val shopAddress: TextView = itemView.findViewById(R.id.shopAddress)!!

        fun setDefault() {
           itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.default_background))
        }

        fun setCurrent() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.default_orange))

        }

        fun setSelected() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.selected_shop_color))
        }
    }
}
