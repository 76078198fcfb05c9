// Stand-in for SmartRefreshLayout 1.x's MaterialHeader (com.scwang.smartrefresh:SmartRefreshLayout): the Material circle spinner header.
package com.scwang.smartrefresh.header

import android.content.Context
import android.view.View
import com.scwang.smartrefresh.layout.api.RefreshHeader

/**
 * Marks that a layout uses the Material circle spinner. The spinner itself is drawn by the
 * androidx SwipeRefreshLayout inside SmartRefreshLayout, coloured by setPrimaryColorsId.
 */
class MaterialHeader(context: Context) : View(context), RefreshHeader
