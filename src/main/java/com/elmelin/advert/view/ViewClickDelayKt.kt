@file:JvmName("ViewClickDelayKt")

package com.elmelin.advert.view

import android.view.View

fun View.clickDelay(clickAction: () -> Unit) {
    setOnClickListener {
        // A view other than the last clicked one always fires at once.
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

@JvmName("clickDelayOn")
fun clickDelay(view: View, clickAction: () -> Unit) = view.clickDelay(clickAction)
