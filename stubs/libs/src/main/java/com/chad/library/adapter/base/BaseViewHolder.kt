// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder (com.github.CymChad:BaseRecyclerViewAdapterHelper): row holder with view lookup, text/visibility setters and child-click registration.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val views = SparseArray<View>()

    /** Set by the adapter that made this holder; child clicks are reported to it. */
    internal var adapter: BaseQuickAdapter<*, *>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            views.put(viewId, view)
        }
        return view as T
    }

    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    fun setTextColor(viewId: Int, textColor: Int): BaseViewHolder {
        getView<TextView>(viewId).setTextColor(textColor)
        return this
    }

    /** Shows the view when [visible], otherwise hides it with GONE. */
    fun setGone(viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    /** A tap on the view is reported to the adapter's OnItemChildClickListener with this row's position. */
    fun addOnClickListener(viewId: Int): BaseViewHolder {
        val view = getView<View>(viewId)
        view.isClickable = true
        view.setOnClickListener { v ->
            val owner = adapter ?: return@setOnClickListener
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            owner.onItemChildClickListener?.onItemChildClick(owner, v, position)
        }
        return this
    }
}
