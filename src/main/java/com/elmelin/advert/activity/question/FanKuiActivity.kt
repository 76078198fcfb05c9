/*
 * Shows a feedback form for one question. It reads the question bean from the intent, renders its
 * HTML title in a WebView and lists five feedback categories; tapping a category makes it the only
 * selected row and copies its title into `type`. The commit button needs both a category and a
 * non-empty remark before it posts them with the user id and question id. When the response parser
 * reports success, it shows a toast and closes. The activity's pause, resume and destroy events
 * are passed on to the WebView.
 */
package com.elmelin.advert.activity.question

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import android.widget.FrameLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay

import kotlinx.android.synthetic.main.activity_fan_kui.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FanKuiActivity : BaseActivity() {
    /**
     * The adapter gets this same list instance, so the click handler can change isCheck here and
     * then redraw with notifyDataSetChanged.
     */
    val mDataList = ArrayList<FanKuiTypeBean>()
    private lateinit var mBean:QuestionListM.DataBean
    /**
     * Holds the selected category title. It stays empty until a row is tapped, and the commit
     * handler will not send while it is empty.
     */
    var type = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fan_kui)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text="错题反馈"
        // The non-null cast throws if the "bean" extra is missing or has another type, so callers
        // must always supply it.
        mBean = intent.getSerializableExtra("bean") as QuestionListM.DataBean
        tvType.text=mBean.titleTypeName
        mDataList.add(FanKuiTypeBean("错别字",false))
        mDataList.add(FanKuiTypeBean("答案有误",false))
        mDataList.add(FanKuiTypeBean("排版有误",false))
        mDataList.add(FanKuiTypeBean("图片有误",false))
        mDataList.add(FanKuiTypeBean("其他",false))
        recyclerView.adapter = MyAdapter(mDataList)
        tvCommit.clickDelay {
            // The category is checked before the remark, so when both are missing only the
            // category toast appears.
            if(type.isEmpty()){
                CommonTools.toastShort("请选择反馈类型！")
                return@clickDelay
            }
            val remark = etRemark.text.toString()
            if(remark.isEmpty()){
                CommonTools.toastShort("请详细描述本题错误！")
                return@clickDelay
            }
            addWrongFeedback(remark)
        }


        initWebView()
        // A null title loads as an empty page body.
        myWebView.loadDataWithBaseURL(null,getHtmlData(mBean.title?:""),"text/html","utf-8",null);

    }

    private fun addWrongFeedback(content:String){
        val map = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("type", type)
        map.put("content", content)
        // The question id is sent as a string, while userId is put in as it is.
        map.put("titleId", mBean.id.toString())
        mCompositeSubscription!!.add(retrofitService!!.addWrongFeedback(map)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//请求完成后在主线程中执行
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    // A failure is only logged. No toast is shown and the form stays open, so the
                    // user can submit again.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // string() reads the whole body, and it can only be read once.
                        val body = data.string()
                        CommonTools.parsingReturnData(
                            body,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    CommonTools.toastShort("感谢您的反馈，管理员会尽快核实")
                                    finish()
                                }
                            })
                    }
                })
        )



    }

    private fun initWebView() {
        val settings = myWebView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false)
        settings.setSaveFormData(false)
        settings.setDomStorageEnabled(true)
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // This call replaces the NARROW_COLUMNS setting above, so SINGLE_COLUMN is the layout that
        // takes effect.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        myWebView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Wraps the fragment in a page fitted to the device width, with images scaled to full width
     * and their aspect ratio kept. bodyHTML is inserted without escaping.
     */
    private fun getHtmlData(bodyHTML: String): String {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style>img{max-width: 100%; width:100%; height:auto;}</style></head>" +
                "<body>" + bodyHTML + "</body></html>"
    }

    override fun onPause() {
        super.onPause()
        myWebView.onPause()
        // pauseTimers affects every WebView in the process, so onResume must call resumeTimers to
        // restart them.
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





    /**
     * isCheck is a var so the click handler can change the selection in place.
     */
    data class FanKuiTypeBean(var title:String,var isCheck:Boolean)

    inner class MyAdapter(data: List<FanKuiTypeBean>) : BaseQuickAdapter<FanKuiTypeBean, BaseViewHolder>(R.layout.item_fankui_type, data) {

        override fun convert(helper: BaseViewHolder, item: FanKuiTypeBean) {
            helper.getView<FrameLayout>(R.id.llAll).isSelected = item.isCheck
            helper.getView<FrameLayout>(R.id.llAll).clickDelay {
                // Every row's flag is rewritten by comparing it with the tapped position, so
                // exactly one row ends up checked. For example, tapping position 2 sets only index
                // 2 to true.
                mDataList.forEachIndexed { index, fanKuiTypeBean ->
                    fanKuiTypeBean.isCheck = index==helper.layoutPosition
                }
                type=item.title
                // The full refresh rebinds every row, which redraws each selected state and
                // attaches fresh click listeners.
                notifyDataSetChanged()
            }
            helper.setText(R.id.tvTitle, item.title)

        }

    }
}
