package com.elmelin.advert.util

import android.os.CountDownTimer
import android.widget.TextView

/**
 * 验证码倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复为“重新获取”。
 */
class RegisterMessageCodeTimeUtil(
    millisInFuture: Long,
    countDownInterval: Long,
    private val textView: TextView,
    private val tickColor: Int,
    private val finishColor: Int
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        textView.isEnabled = false
        textView.text = "${millisUntilFinished / 1000}秒后重新获取"
        textView.setTextColor(tickColor)
    }

    override fun onFinish() {
        textView.isEnabled = true
        textView.text = "重新获取"
        textView.setTextColor(finishColor)
    }
}
