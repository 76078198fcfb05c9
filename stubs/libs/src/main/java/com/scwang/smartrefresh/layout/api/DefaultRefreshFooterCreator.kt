// Stand-in for SmartRefreshLayout 1.x's DefaultRefreshFooterCreator (com.scwang.smartrefresh:SmartRefreshLayout): makes the footer of each new layout.
package com.scwang.smartrefresh.layout.api

import android.content.Context

fun interface DefaultRefreshFooterCreator {
    fun createRefreshFooter(context: Context, layout: RefreshLayout): RefreshFooter
}
