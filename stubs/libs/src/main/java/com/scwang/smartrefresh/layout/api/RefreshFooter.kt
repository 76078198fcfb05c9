// Stand-in for SmartRefreshLayout 1.x's RefreshFooter (com.scwang.smartrefresh:SmartRefreshLayout): the view shown while more rows load.
package com.scwang.smartrefresh.layout.api

import android.view.View

interface RefreshFooter {
    fun getView(): View
}
