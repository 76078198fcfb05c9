// Stand-in for SwipeRecyclerView's SwipeMenuRecyclerView (com.yanzhenjie:recyclerview-swipe): an androidx RecyclerView whose rows slide left to reveal a menu of buttons made by a SwipeMenuCreator.
package com.yanzhenjie.recyclerview.swipe

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * A row is dragged left by a horizontal swipe; its right menu (built on demand as a row of
 * TextViews from the creator's SwipeMenuItems) is drawn in the space the row leaves. Released past
 * half the menu width the row stays open; a tap on a button then reports the row's adapter position
 * and the button's index. A touch anywhere else closes the open menu.
 */
class SwipeMenuRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var menuCreator: SwipeMenuCreator? = null
    private var menuItemClickListener: SwipeMenuItemClickListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** The row whose menu is being dragged or is open, with its menu view. */
    private var menuRow: View? = null
    private var menuView: LinearLayout? = null
    private var menuWidth = 0
    private var menuOpen = false

    private var mode = MODE_NONE
    private var downX = 0f
    private var downY = 0f
    private var downRow: View? = null
    private var startTranslation = 0f
    private var tapIndex = -1

    init {
        addItemDecoration(object : ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: State) {
                drawMenu(c)
            }
        })
    }

    fun setSwipeMenuCreator(creator: SwipeMenuCreator?) {
        menuCreator = creator
    }

    fun setSwipeMenuItemClickListener(listener: SwipeMenuItemClickListener?) {
        menuItemClickListener = listener
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        closeMenu()
        super.setAdapter(adapter)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                mode = MODE_NONE
                downRow = findChildViewUnder(ev.x, ev.y)
                val row = menuRow
                if (row != null) {
                    val index = menuButtonAt(ev.x, ev.y)
                    mode = when {
                        index >= 0 -> {
                            tapIndex = index
                            MODE_TAP
                        }
                        row === downRow -> {
                            startTranslation = row.translationX
                            MODE_SWIPE
                        }
                        else -> {
                            closeMenu()
                            MODE_CONSUME
                        }
                    }
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                MODE_TAP, MODE_CONSUME -> return true
                MODE_SWIPE -> {
                    dragTo(startTranslation + ev.x - downX)
                    return true
                }
                else -> {
                    val row = downRow
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // Only a leftward drag starts a swipe here. SwipeRecyclerView also opens a
                    // row's left menu on a rightward drag, while this stub fills that menu in
                    // prepareMenu and then drops it.
                    if (row != null && dx < -touchSlop && abs(dx) > abs(dy) && prepareMenu(row)) {
                        mode = MODE_SWIPE
                        startTranslation = 0f
                        parent?.requestDisallowInterceptTouchEvent(true)
                        // The list and the row stop handling this gesture.
                        val cancel = MotionEvent.obtain(ev)
                        cancel.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                        dragTo(dx)
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val ended = mode
                mode = MODE_NONE
                when (ended) {
                    MODE_TAP -> {
                        if (ev.actionMasked == MotionEvent.ACTION_UP && menuButtonAt(ev.x, ev.y) == tapIndex) {
                            clickMenuButton(tapIndex)
                        }
                        return true
                    }
                    MODE_SWIPE -> {
                        val row = menuRow
                        val moved = abs(ev.x - downX) >= touchSlop
                        if (row != null && moved && row.translationX < -menuWidth / 2f) {
                            row.translationX = -menuWidth.toFloat()
                            menuOpen = true
                            invalidate()
                        } else {
                            closeMenu()
                        }
                        return true
                    }
                    MODE_CONSUME -> return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onChildDetachedFromWindow(child: View) {
        super.onChildDetachedFromWindow(child)
        if (child === menuRow) closeMenu()
    }

    /** Builds the row's right menu from the creator; false when there is no creator or no item. */
    private fun prepareMenu(row: View): Boolean {
        val creator = menuCreator ?: return false
        val holder = getChildViewHolder(row) ?: return false
        val leftMenu = SwipeMenu()
        val rightMenu = SwipeMenu()
        creator.onCreateMenu(leftMenu, rightMenu, holder.itemViewType)
        if (rightMenu.items.isEmpty()) return false

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        for (item in rightMenu.items) {
            val button = TextView(context)
            button.text = item.text
            button.setTextColor(item.textColor)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize.toFloat())
            button.gravity = Gravity.CENTER
            button.setBackgroundColor(item.backgroundColor)
            layout.addView(button, LinearLayout.LayoutParams(item.width, item.height, item.weight.toFloat()))
        }
        val height = row.height
        layout.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout.layout(0, 0, layout.measuredWidth, height)

        closeMenu()
        menuRow = row
        menuView = layout
        menuWidth = layout.measuredWidth
        menuOpen = false
        return true
    }

    private fun dragTo(translation: Float) {
        val row = menuRow ?: return
        row.translationX = translation.coerceIn(-menuWidth.toFloat(), 0f)
        invalidate()
    }

    private fun closeMenu() {
        menuRow?.translationX = 0f
        menuRow = null
        menuView = null
        menuWidth = 0
        menuOpen = false
        invalidate()
    }

    /** Index of the open menu's button under (x, y), or -1. */
    private fun menuButtonAt(x: Float, y: Float): Int {
        val row = menuRow ?: return -1
        val menu = menuView ?: return -1
        if (!menuOpen) return -1
        val left = row.right - menuWidth
        if (x < left || x >= row.right || y < row.top || y >= row.bottom) return -1
        val localX = x - left
        for (i in 0 until menu.childCount) {
            val button = menu.getChildAt(i)
            if (localX >= button.left && localX < button.right) return i
        }
        return -1
    }

    private fun clickMenuButton(index: Int) {
        val row = menuRow ?: return
        val position = getChildViewHolder(row)?.adapterPosition ?: return
        if (position == NO_POSITION) return
        // This bridge says nothing of which side's menu was tapped, unlike SwipeRecyclerView's,
        // whose getDirection tells a left menu from a right one.
        menuItemClickListener?.onItemClick(SwipeMenuBridge(position, index) { closeMenu() })
    }

    private fun drawMenu(c: Canvas) {
        val row = menuRow ?: return
        val menu = menuView ?: return
        val translation = row.translationX
        if (translation >= 0f) return
        c.save()
        c.clipRect(row.right + translation, row.top.toFloat(), row.right.toFloat(), row.bottom.toFloat())
        c.translate((row.right - menuWidth).toFloat(), row.top.toFloat())
        menu.draw(c)
        c.restore()
    }

    private companion object {
        const val MODE_NONE = 0
        const val MODE_TAP = 1
        const val MODE_SWIPE = 2
        const val MODE_CONSUME = 3
    }
}
