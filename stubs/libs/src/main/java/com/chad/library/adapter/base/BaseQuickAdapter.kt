// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter (com.github.CymChad:BaseRecyclerViewAdapterHelper): binds each item of a list to a row inflated from one layout id through convert().
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(
    private val layoutResId: Int,
    data: List<T>?
) : RecyclerView.Adapter<K>() {

    /** The list given by the caller is kept as is (not copied), so changes the caller makes to it show after a notify. */
    private var mData: List<T> = data ?: ArrayList()

    internal var onItemChildClickListener: OnItemChildClickListener? = null

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    protected abstract fun convert(helper: K, item: T)

    fun setNewData(data: List<T>?) {
        mData = data ?: ArrayList()
        notifyDataSetChanged()
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    override fun getItemCount(): Int = mData.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        // Always a plain BaseViewHolder, where the library builds the holder subclass given as K.
        val holder = BaseViewHolder(view) as K
        holder.adapter = this
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        convert(holder, mData[position])
    }
}
