@file:JvmName("ResultCallbackFragmentKt")

package com.elmelin.advert.util

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * 通过设置ResultCallbackFragment监听
 * 处理经Activity的回调结果
 */

@Suppress("FunctionName")
fun FragmentActivity.startActivityForResult(
    intent: Intent, resultOk: Boolean = true, callback: (data: Intent) -> Unit
) = supportFragmentManager.beginTransaction()
    .add(ResultCallbackFragment().setCallbackAndIntent(callback, intent, resultOk), "ResultCallbackFragment")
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
