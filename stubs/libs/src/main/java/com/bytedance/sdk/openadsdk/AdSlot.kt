// Stand-in for the ad SDK's AdSlot (com.bytedance.sdk.openadsdk): what an ad request asks for.
package com.bytedance.sdk.openadsdk

class AdSlot private constructor(builder: Builder) {
    val codeId: String? = builder.codeId
    val adCount: Int = builder.adCount
    /** Wanted size of an express ad's view, in dp; 0 leaves the side to the container. */
    val expressViewAcceptedWidth: Float = builder.expressWidth
    val expressViewAcceptedHeight: Float = builder.expressHeight

    class Builder {
        internal var codeId: String? = null
        internal var adCount = 1
        internal var expressWidth = 0f
        internal var expressHeight = 0f

        fun setCodeId(codeId: String): Builder {
            this.codeId = codeId
            return this
        }

        fun setAdCount(adCount: Int): Builder {
            this.adCount = adCount
            return this
        }

        // No ad is fetched, so there is nothing to deep-link to or to load ahead of time.
        fun setSupportDeepLink(supportDeepLink: Boolean) = this

        fun setAdLoadType(adLoadType: TTAdLoadType) = this

        fun setExpressViewAcceptedSize(width: Float, height: Float): Builder {
            expressWidth = width
            expressHeight = height
            return this
        }

        fun build(): AdSlot = AdSlot(this)
    }
}
