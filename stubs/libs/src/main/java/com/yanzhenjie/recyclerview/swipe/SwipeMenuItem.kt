// Stand-in for SwipeRecyclerView's SwipeMenuItem (com.yanzhenjie:recyclerview-swipe): one button of a swipe menu (text, colours, size).
package com.yanzhenjie.recyclerview.swipe

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import androidx.core.content.ContextCompat

class SwipeMenuItem(private val context: Context) {

    internal var text: CharSequence? = null
    internal var textColor: Int = Color.BLACK
    internal var textSize: Int = 16
    internal var backgroundColor: Int = Color.TRANSPARENT
    internal var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    internal var width: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    internal var weight: Int = 0

    fun setText(text: String?): SwipeMenuItem {
        this.text = text
        return this
    }

    fun setTextColor(color: Int): SwipeMenuItem {
        textColor = color
        return this
    }

    /** Size in sp. */
    fun setTextSize(size: Int): SwipeMenuItem {
        textSize = size
        return this
    }

    fun setBackgroundColorResource(colorRes: Int): SwipeMenuItem {
        backgroundColor = ContextCompat.getColor(context, colorRes)
        return this
    }

    /** Width in pixels; unset, the button is as wide as its text. */
    fun setWidth(width: Int): SwipeMenuItem {
        this.width = width
        return this
    }

    /** Layout weight of the button within the menu. */
    fun setWeight(weight: Int): SwipeMenuItem {
        this.weight = weight
        return this
    }

    fun setHeight(height: Int): SwipeMenuItem {
        this.height = height
        return this
    }
}
