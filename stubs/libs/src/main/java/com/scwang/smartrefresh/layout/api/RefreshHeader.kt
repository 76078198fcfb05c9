// Stand-in for SmartRefreshLayout 1.x's RefreshHeader (com.scwang.smartrefresh:SmartRefreshLayout): the view shown while pulling down to refresh.
package com.scwang.smartrefresh.layout.api

interface RefreshHeader
