// Stand-in for the ad SDK's TTAdLoadType (com.bytedance.sdk.openadsdk): whether an ad is loaded to show now or ahead of time.
package com.bytedance.sdk.openadsdk

enum class TTAdLoadType {
    LOAD, PRELOAD
}
