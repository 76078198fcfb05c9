package com.elmelin.advert.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * 列表行里显示题目的WebView：不处理触摸，点击交给所在的行
 */
class MyWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
