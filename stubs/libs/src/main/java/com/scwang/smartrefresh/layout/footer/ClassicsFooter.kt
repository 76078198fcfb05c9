// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter (com.scwang.smartrefresh:SmartRefreshLayout): a spinner and a "loading" text shown under the list while more rows load.
package com.scwang.smartrefresh.layout.footer

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshFooter

class ClassicsFooter(context: Context) : LinearLayout(context), RefreshFooter {

    private val progress = ProgressBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        val padding = dp(12f)
        setPadding(0, padding, 0, padding)
        val size = dp(20f)
        addView(progress, LayoutParams(size, size))
        val text = TextView(context)
        // The text stays the same in every state, unlike the real ClassicsFooter, whose text
        // changes as the footer moves from pulling to loading to finished.
        text.text = "正在加载..."
        text.setTextColor(Color.GRAY)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val textParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textParams.leftMargin = dp(8f)
        addView(text, textParams)
    }

    /** Size of the spinner in dp. */
    fun setDrawableSize(size: Float): ClassicsFooter {
        val px = dp(size)
        progress.layoutParams = LayoutParams(px, px)
        return this
    }

    override fun getView(): View = this

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
