// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (com.scwang.smartrefresh:SmartRefreshLayout): what listeners and creators may do with the layout.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {

    /** Colour resources: the first is the header's background, the next ones its spinner colours. */
    fun setPrimaryColorsId(vararg primaryColorId: Int): RefreshLayout

    /** Ends the refresh spinner after [delayed] ms. */
    fun finishRefresh(delayed: Int): RefreshLayout

    /** Ends the load-more state (and hides the footer) after [delayed] ms. */
    fun finishLoadMore(delayed: Int): RefreshLayout
}
