// Stand-in for the ad SDK's TTAdSdk (com.bytedance.sdk.openadsdk): init once, then hands out the manager (no ads are fetched).
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    private var manager: TTAdManager? = null

    /** The stand-in fetches nothing, so the app's context and identity are not needed past this call. */
    @JvmStatic
    fun init(context: Context, config: TTAdConfig) {
        if (manager == null) manager = StandInAdManager()
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = manager != null

    @JvmStatic
    fun getAdManager(): TTAdManager = checkNotNull(manager) { "TTAdSdk.init has not been called" }
}
