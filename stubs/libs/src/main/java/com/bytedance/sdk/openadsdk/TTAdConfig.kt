// Stand-in for the ad SDK's TTAdConfig (com.bytedance.sdk.openadsdk): the app's identity given to the SDK at init.
package com.bytedance.sdk.openadsdk

class TTAdConfig private constructor(val appId: String, val appName: String) {

    class Builder {
        private var appId = ""
        private var appName = ""

        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        fun appName(appName: String): Builder {
            this.appName = appName
            return this
        }

        fun build(): TTAdConfig = TTAdConfig(appId, appName)
    }
}
