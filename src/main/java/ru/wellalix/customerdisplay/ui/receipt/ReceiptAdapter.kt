/*
 * RecyclerView adapter that lists receipt lines, each showing a name and a "price x quantity =
 * sum" line. updateList replaces the whole list and redraws every row.
 */
package ru.wellalix.customerdisplay.ui.receipt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.model.pojo.CheckLine

class ReceiptAdapter : RecyclerView.Adapter<ReceiptAdapter.ViewHolder>() {

    var data: List<CheckLine> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val checkLineView =
            LayoutInflater.from(parent.context).inflate(R.layout.check_line_item, parent, false)
        return ViewHolder(checkLineView)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.txtTitle.text = item.name
        // Locale.ENGLISH keeps '.' as the decimal separator on any device; %1.2f and %2.2f set two
        // decimals, so price 12.5 with quantity 2.0 gives "12.50 x 2.00 = " followed by the sum's
        // string form, unrounded.
        holder.txtPrice.text = String.format(
            Locale.ENGLISH, "%1.2f x %2.2f = %3s",
            item.price, item.quantity, item.sum
        )
    }

    fun updateList(data: List<CheckLine>) {
        this.data = data
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout without these ids fail at holder creation.
         */
        internal var txtTitle: TextView = view.findViewById(R.id.title)!!
        internal var txtPrice: TextView = view.findViewById(R.id.price)!!
    }
}
