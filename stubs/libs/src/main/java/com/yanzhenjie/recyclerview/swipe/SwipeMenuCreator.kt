// Stand-in for SwipeRecyclerView's SwipeMenuCreator (com.yanzhenjie:recyclerview-swipe): fills a row's left and right menus.
package com.yanzhenjie.recyclerview.swipe

fun interface SwipeMenuCreator {
    fun onCreateMenu(swipeLeftMenu: SwipeMenu?, swipeRightMenu: SwipeMenu?, viewType: Int)
}
