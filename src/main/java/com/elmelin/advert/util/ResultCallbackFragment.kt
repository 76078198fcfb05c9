package com.elmelin.advert.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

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

/**
 * 通过设置ResultCallbackFragment监听
 * 处理经Activity的回调结果
 */

@Suppress("FunctionName")
fun FragmentActivity.startActivityForResult(
    intent: Intent, resultOk: Boolean = true, callback: (data: Intent) -> Unit
) = supportFragmentManager.beginTransaction()
    .add(ResultCallbackFragment().setCallbackAndIntent(callback, intent, resultOk), ContextConstant.TAG)
    .commitAllowingStateLoss()

/**
 * Delegates to the host activity, so the result callback outlives this fragment; throws if the
 * fragment is not attached.
 */
@Suppress("FunctionName")
fun Fragment.startActivityForResult(
    intent: Intent, resultOk: Boolean = true, callback: (data: Intent) -> Unit
) = activity!!.startActivityForResult(intent, resultOk, callback)

/**
 * Builds an explicit intent for A, applies initIntent to it, then starts it like the intent
 * overload.
 */
@Suppress("FunctionName")
inline fun <reified A : Activity> FragmentActivity.startActivityForResult(
    noinline initIntent: Intent.() -> Unit = {}, resultOk: Boolean = true, noinline callback: (data: Intent) -> Unit
) = startActivityForResult(Intent(this, A::class.java).apply { initIntent() }, resultOk, callback)

/**
 * Same as the reified activity overload, resolved through the host activity; throws if not
 * attached.
 */
@Suppress("FunctionName")
inline fun <reified A : Activity> Fragment.startActivityForResult(
    noinline initIntent: Intent.() -> Unit = {}, resultOk: Boolean = true, noinline callback: (data: Intent) -> Unit
) = activity!!.startActivityForResult<A>(initIntent, resultOk, callback)
