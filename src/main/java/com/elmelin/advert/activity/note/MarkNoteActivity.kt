/*
 * Shows one question, passed in the intent as a QuestionListM.DataBean, next to an editable note
 * for it. onCreate reads the bean first because the type label and both requests use it. notesInfo
 * fills etRemark with any note already saved for this user and question. The commit button sends
 * the text through addUserNotes, which closes the screen once the reply is accepted. The question
 * title's HTML is wrapped by getHtmlData and shown in myWebView, whose pause, resume and destroy
 * follow the activity's own.
 */
package com.elmelin.advert.activity.note

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.NoteM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_mark_note.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MarkNoteActivity : BaseActivity() {


    /**
     * Set once in onCreate from the "bean" extra, and every request reads its id, so no request
     * may start before that assignment.
     */
    private lateinit var mBean : QuestionListM.DataBean
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mark_note)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "笔记"

        // The cast throws if the extra is absent or is not a DataBean, so any caller must always
        // pass one.
        mBean = intent.getSerializableExtra("bean") as QuestionListM.DataBean
        tvType.text = mBean.titleTypeName
        // The saved note arrives asynchronously, and setText then replaces whatever is in etRemark
        // at that moment.
        notesInfo()
        tvCommit.clickDelay {
            val etInfo = etRemark.text.toString()
            // Only a zero-length string is rejected, so text made only of spaces is still sent as
            // a note.
            if(etInfo.isEmpty()){
                CommonTools.toastShort("请输入笔记内容！")
                return@clickDelay
            }
            addUserNotes(etInfo)

        }

        initWebView()
        // A null title becomes an empty body, and the null base URL gives relative links in the
        // title no host to resolve against.
        myWebView.loadDataWithBaseURL(null, getHtmlData(mBean.title?:""), "text/html", "utf-8", null)
    }

    /**
     * 获得我的笔记
     */
    private fun notesInfo(){
        val map = HashMap<String,Any>()
        map["userId"] = Constans.userId
        // The note query and the save both key the note by user and question id, with the id sent
        // as a string.
        map["titleId"] = "${mBean.id}"
        mCompositeSubscription!!.add(retrofitService!!.notesInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // string() consumes the body, so the text is kept in reStr and Gson parses
                        // it a second time inside the success callback.
                        val reStr = data.string()
                        CommonTools.parsingReturnData(reStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(reStr, NoteM::class.java).data
                                data?.let {
                                    etRemark.setText("${it.content}")
                                }
                            }
                        })
                    }


                }))


    }

    /**
     * 保存我的笔记
     */
    private fun addUserNotes(content: String){
        val map = HashMap<String,Any>()
        map["userId"] = Constans.userId
        map["content"] = content
        map["titleId"] = "${mBean.id}"
        mCompositeSubscription!!.add(retrofitService!!.addUserNotes(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val reStr = data.string()
                        CommonTools.parsingReturnData(reStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("保存成功")
                                // Finishing on success returns to the previous screen; on an error
                                // the screen stays open and only the stack trace is printed.
                                finish()
                            }
                        })
                    }


                }))


    }


    private fun initWebView() {
        val webSettings: WebSettings = myWebView.getSettings()
        // 启用js
        webSettings.setJavaScriptEnabled(true)
        // 将图片调整到适合webView的大小
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setAllowFileAccess(false)
        //是否保存表单数据
        webSettings.setSaveFormData(false)
        webSettings.setDomStorageEnabled(true)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS //  HTML自适应屏幕
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        myWebView.setBackgroundColor(Color.TRANSPARENT) // 设置背景颜色 透明
    }

    /**
     * The viewport tag pins the width to the device and turns off zoom, and the style makes each
     * img as wide as the page, scaling its height to keep the ratio.
     */
    private fun getHtmlData(bodyHTML: String): String {
        val head =
                "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>"
        val html = "</body></html>"
        return "$head$bodyHTML$html"
    }
    override fun onPause() {
        super.onPause()
        // pauseTimers acts on every WebView in the process, so it must stay paired with
        // resumeTimers in onResume.
        myWebView.onPause()
        myWebView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        myWebView.onResume()
        myWebView.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        myWebView.destroy()
    }
}
