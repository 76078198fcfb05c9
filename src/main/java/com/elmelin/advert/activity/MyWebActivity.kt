/*
 * Shows a web page taken from the "url" extra, under a title from the "title" extra, with a back
 * button that closes the screen. initWebView enables JavaScript and DOM storage, turns off file
 * access and form saving, clears the cache and then loads the page. The lifecycle overrides pause,
 * resume and destroy the WebView together with the activity.
 */
package com.elmelin.advert.activity

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_xie_yi.*

class MyWebActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xie_yi)

        setStatusBar(R.color.color_touming, true, true)

        iv_back_title.clickDelay {
            finish()
        }

        tv_title_title.text = intent.getStringExtra("title") ?: "加载网页"

        initWebView()
    }


    private fun initWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // 支持js
        webSettings.useWideViewPort = true
        // 将图片调整到适合webView的大小
        webSettings.loadWithOverviewMode = true
        // 缩放至屏幕的大小
        webSettings.allowFileAccess = false
        // 不允许访问文件
        webSettings.saveFormData = false
        // 不保存填写的表单数据
        webSettings.domStorageEnabled = true
        webSettings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.setBackgroundColor(Color.TRANSPARENT) // webView背景透明
        // Passing true clears the disk cache as well as the memory cache, so pages are fetched
        // again.
        webView.clearCache(true)

        // If there is no "url" extra, nothing is loaded and the WebView stays empty.
        intent.getStringExtra("url")?.let {
            webView.loadUrl(it)
        }
    }


    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers affects every WebView in the process, so onResume must call resumeTimers to
        // restart them.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed here and must not be used by any later callback.
        webView.destroy()
    }

}
