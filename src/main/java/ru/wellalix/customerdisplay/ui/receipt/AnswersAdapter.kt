/*
 * RecyclerView adapter that shows a questionnaire's answers as a numbered list and reports the id
 * of a tapped answer. The owner supplies the answers and an optional listener together through
 * updateList, which redraws all rows; each bind sets the row's 1-based number and text and
 * attaches a click handler.
 */
package ru.wellalix.customerdisplay.ui.receipt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.wellalix.customerdisplay.R
import ru.wellalix.customerdisplay.model.pojo.Answer

class AnswersAdapter : RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

    /**
     * Для прослушивания события
     */
    private var onClickListener: OnAnswerClickListener? = null

    /**
     * Содержит список ответов анкеты
     */
    var data: List<Answer> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val answerView =
            LayoutInflater.from(parent.context).inflate(R.layout.answer_item, parent, false)
        return ViewHolder(answerView)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Numbers start at 1, so position 0 is shown through index_str as 1.
        holder.txtIndex.text =
            holder.itemView.context.getString(R.string.index_str, position + 1)
        holder.txtTitle.text = item.textAnswer
        // The listener is read when the row is tapped, so a later updateList swaps it for rows
        // already bound; with a null listener a tap does nothing.
        holder.itemView.setOnClickListener {
            onClickListener?.onClick(item.id)
        }
    }

    fun updateList(data: List<Answer>, onClickListener: OnAnswerClickListener?) {
        this.data = data
        this.onClickListener = onClickListener
        // Redraws every row, since no diff is computed.
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout without these ids fail at holder creation.
         */
        internal var txtTitle: TextView = view.findViewById(R.id.title)!!
        internal var txtIndex: TextView = view.findViewById(R.id.index)!!
    }

    interface OnAnswerClickListener {
        fun onClick(id: String)
    }
}
