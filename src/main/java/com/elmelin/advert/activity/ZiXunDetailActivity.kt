/*
 * Shows one news item with a banner ad below it. onCreate configures the WebView, requests the
 * item by the "id" extra, and starts the ad load. The response is checked by CommonTools and
 * parsed with Gson; its HTML content is wrapped and loaded into webView, and the title, read count
 * and time go into TextViews. initTTSDKConfig must run before loadExpressAd because it assigns
 * mTTAdNative. The loaded ad is kept in mTTAd, shown in frameLayout once rendered, and destroyed
 * when replaced or when the activity is destroyed; the lifecycle overrides pause and resume the
 * WebView with the activity.
 */
package com.elmelin.advert.activity

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.gson.Gson
import com.elmelin.advert.R
import com.elmelin.advert.TTAdManagerHolder
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.ZiXunDetailM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_zi_xun_detail.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ZiXunDetailActivity : BaseActivity() {

    /**
     * Assigned in initTTSDKConfig; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mTTAdNative: TTAdNative
    /**
     * The single ad currently held; null until the first successful load.
     */
    private var mTTAd: TTNativeExpressAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zi_xun_detail)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text="资讯详情"
        initWebView()
        ziXunInfo()
        initTTSDKConfig()
        loadExpressAd()
    }
    private fun initTTSDKConfig() { //获取TTAdManager对象
        val ttAdManager = TTAdManagerHolder.get()
        //创建TTAdNative对象
        mTTAdNative = ttAdManager.createAdNative(this)
        TTAdManagerHolder.get().requestPermissionIfNecessary(this)
    }
    private fun loadExpressAd() {
        // Requests one banner ad sized 300×150 dp.
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_AD_CODE_ID") //广告位id
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setAdLoadType(TTAdLoadType.PRELOAD)
               .setExpressViewAcceptedSize(300.toFloat(),150.toFloat()) //期望模板广告view的size,单位dp
            .build()
        //请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            // Load errors are only logged; frameLayout keeps whatever it already shows.
            override fun onError(code: Int, message: String) {
                showLog("加载失败== " + message)
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                // An empty result leaves any earlier ad in place.
                if (ads.isEmpty()) {
                    return
                }
                // The previous ad is destroyed first, so at most one ad is held at a time.
                if (mTTAd != null) {
                    mTTAd?.destroy()
                }
                mTTAd = ads[0]
                mTTAd?.setSlideIntervalTime(30 * 1000) //设置轮播间隔 30s
                mTTAd?.render()
                mTTAd?.setExpressInteractionListener(object :
                    TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(view: View?, type: Int) {
                    }

                    override fun onAdShow(view: View?, type: Int) {
                    }

                    override fun onRenderFail(view: View?, msg: String?, code: Int) {}
                    override fun onRenderSuccess(view: View, width: Float, height: Float) { //返回view的宽高 单位 dp
                        // Clearing first means a later render replaces the shown ad instead of
                        // stacking another view.
                        frameLayout.removeAllViews()
                        frameLayout.addView(view)
                    }
                })
                mTTAd?.setDislikeCallback(this@ZiXunDetailActivity,
                    object : TTAdDislike.DislikeInteractionCallback {
                        override fun onShow() {}
                        override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                            // Only the view is removed; mTTAd stays alive until onDestroy or the
                            // next load.
                            frameLayout.removeAllViews()
                            //用户选择不喜欢原因后，移除广告展示 value 是用户选择的不喜欢原因
                        }

                        override fun onCancel() {
                        }
                    })

            }
        })
    }
    /**
     * Every message is logged at error level under the tag "tag".
     */
    private fun showLog(s: String) {
        Log.e("tag", s)
    }

    private fun ziXunInfo() {
        val hashMap = hashMapOf<String, Any>()
        // A missing extra sends an empty id.
        hashMap["id"] = intent.getStringExtra("id") ?: ""
        mCompositeSubscription!!.add(
            retrofitService!!.ziXunInfo(hashMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    object : Observer<ResponseBody> {
                        override fun onCompleted() {
                            // Both terminal callbacks dismiss the progress dialog.
                            cancelProgressDialog()
                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            cancelProgressDialog()

                        }

                        override fun onNext(responseBody: ResponseBody) {
                            // string() consumes the body once; the same text is used for the
                            // success check and for Gson.
                            val string = responseBody.string()
                            CommonTools.parsingReturnData(string, object :
                                CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val data =
                                        Gson().fromJson(string, ZiXunDetailM::class.java)
                                    // The !! throws if the response has no "data" object.
                                    val dataBean: ZiXunDetailM.DataBean = data.data!!
                                    webView.clearCache(true)
                                    // A null content becomes an empty body.
                                    val htmlData: String = getHtmlData(dataBean.content ?: "")
                                    // With a null base URL, relative links and image paths in the
                                    // content have nothing to resolve against.
                                    webView.loadDataWithBaseURL(
                                        null, htmlData, "text/html", "utf-8", null
                                    )

                                    tvTitle.text = dataBean.title ?: ""
                                    // For example, nums 120 shows "120人阅读".
                                    tvYueDuNumber.text = "${dataBean.nums}人阅读"
                                    tvTime.text = dataBean.createTime.toString()
                                }
                            })
                        }
                    })
        )
    }


    private fun initWebView() {
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true // 支持js
        webSettings.useWideViewPort = true // 将图片调整到适合webView的大小
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        webSettings.allowFileAccess = false // 不允许访问文件
        webSettings.saveFormData = false
        webSettings.domStorageEnabled = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // This overrides the line above, so SINGLE_COLUMN is the layout in effect.
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // Transparent so the activity's background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Wraps a body fragment in a page that fits device width, disables zoom and scales every image
     * to full width with its aspect ratio kept; "<p>a</p>" becomes the head followed by
     * "<body><p>a</p></body></html>".
     */
    fun getHtmlData(bodyHTML: String): String {
        val head =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head>"
        return "$head<body>$bodyHTML</body></html>"
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers pauses JavaScript timers for every WebView in the app, not just this one.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume() // 恢复WebView的页面
        // Must pair with pauseTimers in onPause, or timers stay stopped app-wide.
        webView.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView and then the held ad, if any, when the activity ends.
        webView.destroy()
        if (mTTAd != null) {
            mTTAd!!.destroy()
        }
    }
}
