// Stand-in for SmartRefreshLayout 1.x's OnRefreshLoadMoreListener (com.scwang.smartrefresh:SmartRefreshLayout): both refresh and load-more callbacks in one.
package com.scwang.smartrefresh.layout.listener

interface OnRefreshLoadMoreListener : OnRefreshListener, OnLoadMoreListener
