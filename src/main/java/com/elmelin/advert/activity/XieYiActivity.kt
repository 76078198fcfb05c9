/*
 * Shows an agreement text fetched from the server inside a WebView. The title comes from the
 * starting intent, falls back to "协议", and is both shown as the header and sent as the request
 * key. onCreate configures the WebView before the request, and a successful response is wrapped by
 * getHtmlData and loaded as inline HTML. The lifecycle overrides pause, resume and destroy the
 * WebView together with the activity.
 */
package com.elmelin.advert.activity

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import com.google.gson.Gson
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.XieYiM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_xie_yi.*
import okhttp3.ResponseBody
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class XieYiActivity : BaseActivity() {

    /**
     * Set in onCreate before getAgreementInfo runs, which reads it as the request parameter.
     */
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xie_yi)

        setStatusBar(R.color.color_touming, true, true)

        iv_back_title.clickDelay {
            finish()
        }

        title = intent.getStringExtra("title") ?: "协议"
        tv_title_title.text = title
        initWebView()
        getAgreementInfo()
    }


    private fun initWebView() {
        webView.settings.javaScriptEnabled = true                                       //设置支持JS 【需要打开js权限】
        webView.settings.useWideViewPort =
            true                                    //将图片调整到适合WebView的大小
        webView.settings.loadWithOverviewMode =
            true                                 //缩放至屏幕的大小
        webView.settings.allowFileAccess = false                                        //禁止访问文件
        webView.settings.saveFormData = false                                           //不保存表单数据
        webView.settings.domStorageEnabled = true
        webView.settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // This second assignment replaces the NARROW_COLUMNS value above, so SINGLE_COLUMN is the
        // layout in effect.
        webView.settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // The transparent background lets the activity's own background show behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * 获取协议信息
     */
    private fun getAgreementInfo() {
        val map: MutableMap<String, Any> = HashMap()
        // The lookup key is the title shown on screen, "协议" without the extra.
        map["title"] = title

        mCompositeSubscription!!.add(
            retrofitService!!.getAgreementInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : rx.Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val string = data.string()
                        // The body is turned into XieYiM only inside the success callback, so
                        // nothing is loaded if that callback is not invoked.
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val mXieYIResult =
                                    Gson().fromJson(string, XieYiM::class.java)

                                val mData = mXieYIResult.data
                                if (mData != null) {
                                    // Passing true also clears the disk cache, so no earlier
                                    // content is reused.
                                    webView.clearCache(true)
                                    val htmlData = getHtmlData(mData.content.toString())
                                    // With a null base URL the page is treated as about:blank, so
                                    // relative links or image paths in the content have no site to
                                    // resolve against.
                                    webView.loadDataWithBaseURL(
                                        null,
                                        htmlData,
                                        "text/html",
                                        "utf-8",
                                        null
                                    )
                                }
                            }
                        })
                    }

                })

        )
    }


    /**
     * 将前端传过来的文本修饰成html代码
     */
    fun getHtmlData(bodyHTML: String): String {
        // The viewport fixes the page to the device width and turns off user zoom. The style
        // stretches every image to the full width while keeping its aspect ratio.
        val head =
            "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                    "<style>img{max-width: 100%; width:100%; height:auto;}</style>" +
                    "</head>"
        // For example, "<p>x</p>" becomes "<html><head>…</head><body><p>x</p></body></html>".
        return "<html>$head<body>$bodyHTML</body></html>"
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers acts on all WebViews in the process, not just this one, which is why
        // resumeTimers is paired with it in onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after super.onDestroy, so it is not used again once the screen
        // is gone.
        webView.destroy()
    }


}
