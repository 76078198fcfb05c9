package com.elmelin.advert.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * 无界面的Fragment：添加后启动目标Activity，收到结果后交给回调并移除自己。
 * resultOk为true时只有RESULT_OK才回调。
 */
class ResultCallbackFragment : Fragment() {

    private var callback: ((data: Intent) -> Unit)? = null
    private var intent: Intent? = null
    private var resultOk = true

    fun setCallbackAndIntent(callback: (data: Intent) -> Unit, intent: Intent, resultOk: Boolean): ResultCallbackFragment {
        this.callback = callback
        this.intent = intent
        this.resultOk = resultOk
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 只在首次添加时启动，重建时intent已不在
        if (savedInstanceState == null && intent != null) {
            startActivityForResult(intent, ContextConstant.START_ACTIVITY_FOR_RESULT_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ContextConstant.START_ACTIVITY_FOR_RESULT_REQUEST_CODE) {
            if (!resultOk || resultCode == Activity.RESULT_OK) {
                callback?.invoke(data ?: Intent())
            }
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
