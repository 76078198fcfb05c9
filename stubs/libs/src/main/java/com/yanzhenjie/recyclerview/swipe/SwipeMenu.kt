// Stand-in for SwipeRecyclerView's SwipeMenu (com.yanzhenjie:recyclerview-swipe): the items of one side's menu of a row.
package com.yanzhenjie.recyclerview.swipe

class SwipeMenu internal constructor() {

    internal val items = ArrayList<SwipeMenuItem>()

    fun addMenuItem(item: SwipeMenuItem) {
        items.add(item)
    }
}
