/*
 * Debounces clicks with one global record of the last clicked view's hash and click time, shared
 * by every view that uses clickDelay.
 */
package com.elmelin.advert.view

import android.view.View

/**
 * 控件防抖动
 */
internal object ViewClickDelay {

    var hash = 0

    var lastClickTime = 0L

    // 同一控件两次点击之间的间隔需大于500毫秒
    var SPACE_TIME = 500L
}

fun View.clickDelay(clickAction: () -> Unit) {
    setOnClickListener {
        if (this.hashCode() != ViewClickDelay.hash) {
            ViewClickDelay.hash = this.hashCode()
            ViewClickDelay.lastClickTime = System.currentTimeMillis()
            clickAction()
        } else if (System.currentTimeMillis() - ViewClickDelay.lastClickTime > ViewClickDelay.SPACE_TIME) {
            ViewClickDelay.lastClickTime = System.currentTimeMillis()
            clickAction()
        }
    }
}
