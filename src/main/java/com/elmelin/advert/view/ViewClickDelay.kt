package com.elmelin.advert.view

/**
 * 控件防抖动
 */
internal object ViewClickDelay {

    /**
     * Only one hash is kept, so clicking a different view resets the interval for all views.
     */
    var hash = 0

    var lastClickTime = 0L

    // 同一控件两次点击之间的间隔需大于500毫秒
    var SPACE_TIME = 500L
}
