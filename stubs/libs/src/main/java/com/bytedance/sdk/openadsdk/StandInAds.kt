// Part of the ad SDK stand-in (com.bytedance.sdk.openadsdk): a manager whose reward videos "play" to the end at once and whose banners are a plain "广告" placeholder.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

private val mainHandler: Handler
    get() = Handler(Looper.getMainLooper())

internal class StandInAdManager : TTAdManager {
    override fun createAdNative(context: Context?): TTAdNative = StandInAdNative(context)

    /** The stand-in fetches nothing and reads no device data, so it needs no permission. */
    override fun requestPermissionIfNecessary(context: Context?) {}
}

internal class StandInAdNative(private val context: Context?) : TTAdNative {

    /**
     * Always succeeds and ignores the slot, unlike the SDK, which requests an ad for the slot's
     * code id and can report onError.
     */
    override fun loadRewardVideoAd(adSlot: AdSlot, listener: TTAdNative.RewardVideoAdListener) {
        val ad = StandInRewardVideoAd()
        mainHandler.post {
            listener.onRewardVideoAdLoad(ad)
            listener.onRewardVideoCached()
            listener.onRewardVideoCached(ad)
        }
    }

    override fun loadBannerExpressAd(adSlot: AdSlot, listener: TTAdNative.NativeExpressAdListener) {
        val context = checkNotNull(context) { "createAdNative was given no context" }
        val ads = List<TTNativeExpressAd>(maxOf(1, adSlot.adCount)) { StandInNativeExpressAd(context, adSlot) }
        mainHandler.post { listener.onNativeExpressAdLoad(ads) }
    }
}

/** Shown once: after the show call returns, it reports show, a full play, the reward and the close, in that order. */
internal class StandInRewardVideoAd : TTRewardVideoAd {
    private var listener: TTRewardVideoAd.RewardAdInteractionListener? = null
    private var shown = false

    override fun setRewardAdInteractionListener(listener: TTRewardVideoAd.RewardAdInteractionListener?) {
        this.listener = listener
    }

    /**
     * The activity is ignored and no video appears, unlike the SDK, which plays the video before
     * these callbacks.
     */
    override fun showRewardVideoAd(activity: Activity?) {
        if (shown) return
        shown = true
        mainHandler.post {
            val listener = listener ?: return@post
            listener.onAdShow()
            listener.onVideoComplete()
            listener.onRewardVerify(true, 0, "", 0, "")
            listener.onRewardArrived(true, 0, Bundle())
            listener.onAdClose()
        }
    }
}

/** Renders a solid placeholder of the slot's size with the word "广告" and a "×" that reports a dislike. */
internal class StandInNativeExpressAd(private val context: Context, private val adSlot: AdSlot) : TTNativeExpressAd {
    private var listener: TTNativeExpressAd.ExpressAdInteractionListener? = null
    private var dislikeCallback: TTAdDislike.DislikeInteractionCallback? = null
    private var destroyed = false

    override fun render() {
        mainHandler.post {
            if (destroyed) return@post
            val view = placeholder()
            listener?.onRenderSuccess(view, adSlot.expressViewAcceptedWidth, adSlot.expressViewAcceptedHeight)
        }
    }

    override fun setExpressInteractionListener(listener: TTNativeExpressAd.ExpressAdInteractionListener?) {
        this.listener = listener
    }

    override fun setDislikeCallback(activity: Activity?, callback: TTAdDislike.DislikeInteractionCallback?) {
        dislikeCallback = callback
    }

    /** A single placeholder has nothing to rotate to. */
    override fun setSlideIntervalTime(intervalTime: Int) {}

    override fun destroy() {
        destroyed = true
        listener = null
        dislikeCallback = null
    }

    private fun placeholder(): View {
        val metrics = context.resources.displayMetrics
        fun px(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
        val width = if (adSlot.expressViewAcceptedWidth > 0) px(adSlot.expressViewAcceptedWidth) else ViewGroup.LayoutParams.MATCH_PARENT
        val height = if (adSlot.expressViewAcceptedHeight > 0) px(adSlot.expressViewAcceptedHeight) else ViewGroup.LayoutParams.WRAP_CONTENT
        val frame = FrameLayout(context)
        frame.layoutParams = ViewGroup.LayoutParams(width, height)
        frame.setBackgroundColor(Color.rgb(0x90, 0xA4, 0xAE))
        frame.addView(TextView(context).apply {
            text = "广告"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(TextView(context).apply {
            text = "×"
            setTextColor(Color.WHITE)
            setPadding(px(8f), px(4f), px(8f), px(4f))
            setOnClickListener {
                val callback = dislikeCallback ?: return@setOnClickListener
                callback.onShow()
                callback.onSelected(0, "不感兴趣", false)
            }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        return frame
    }
}
