// Stand-in for SwipeRecyclerView's SwipeMenuItemClickListener (com.yanzhenjie:recyclerview-swipe): told of a tap on a menu button.
package com.yanzhenjie.recyclerview.swipe

fun interface SwipeMenuItemClickListener {
    fun onItemClick(menuBridge: SwipeMenuBridge)
}
