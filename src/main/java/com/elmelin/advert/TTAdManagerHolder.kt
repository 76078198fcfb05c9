package com.elmelin.advert

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Holds the ad SDK: the first get() initialises it with the application context, later calls
 * only hand out its manager.
 */
object TTAdManagerHolder {

    @JvmStatic
    fun get(): TTAdManager {
        if (!TTAdSdk.isInitSuccess()) {
            val context = MyApp.context!!
            TTAdSdk.init(
                context,
                TTAdConfig.Builder()
                    .appId("YOUR_APP_ID")
                    .appName(context.getString(R.string.app_name))
                    .build()
            )
        }
        return TTAdSdk.getAdManager()
    }
}
