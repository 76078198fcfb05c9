// Stand-in for SwipeRecyclerView's SwipeMenuBridge (com.yanzhenjie:recyclerview-swipe): which row and which menu button were tapped, and a way to close the menu.
package com.yanzhenjie.recyclerview.swipe

class SwipeMenuBridge internal constructor(
    /** Adapter position of the row whose menu was tapped. */
    val adapterPosition: Int,
    /** Index of the tapped button in the menu. */
    val position: Int,
    private val closer: () -> Unit
) {
    fun closeMenu() {
        closer()
    }
}
