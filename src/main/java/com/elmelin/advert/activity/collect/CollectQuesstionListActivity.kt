/*
 * Shows one collected question set, passed in the intent as "bean", as a list whose rows can be
 * swiped open to cancel the collection of a question. mDateList holds the rows. The swipe action,
 * a server-confirmed delete, and a CancleCollectEvent all remove rows from that list, notify the
 * adapter and recount the header. Tapping a row opens CollectAnswerActivity with the bean carrying
 * the current list and the tapped position.
 */
package com.elmelin.advert.activity.collect

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.MyCollectListM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.event.CancleCollectEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.MyWebView
import com.elmelin.advert.view.clickDelay
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_collect_quesstion_list.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * <收藏页列表>
 */

class CollectQuesstionListActivity : BaseActivity() {
    /**
     * The same list object is handed to MyAdapter and assigned to mBean.tkTitles, so every removal
     * made here is what both of them see.
     */
    private val mDateList = ArrayList<QuestionListM.DataBean>()
    lateinit var mBean: MyCollectListM.DataBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_quesstion_list)
        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "收藏列表"
        // The cast fails if the extra is missing or of another type. The header count starts from
        // nums but is later recomputed from the list size.
        mBean = intent.getSerializableExtra("bean") as MyCollectListM.DataBean
        tvTitle.text = mBean.tktitle
        tvNumber.text = "（共${mBean.nums}题）"
        mDateList.addAll(mBean.tkTitles)
        // Each row gets exactly one red cancel item, as wide as the h120 dimension and as tall as
        // the row.
        recyclerView.setSwipeMenuCreator { _, menu, _ ->
            val width = resources.getDimensionPixelSize(R.dimen.h120)
            val deleteItem = SwipeMenuItem(this)
                .setTextColor(Color.WHITE)
                .setBackgroundColorResource(R.color.color_E52B2B)
                .setText("  取消收藏  ")
                .setTextSize(15)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            menu!!.addMenuItem(deleteItem)
        }
        recyclerView.setSwipeMenuItemClickListener { bridge ->
            bridge.closeMenu()
            // The adapter position at the moment of the tap is used as an index into mDateList.
            delectCollection(bridge.adapterPosition)
        }
        recyclerView.adapter = MyAdapter(mDateList)

    }

    private fun delectCollection(position: Int) {
        val param: MutableMap<String, Any> = HashMap()
        param["userId"] = Constans.userId
        // The item is captured before the request is sent, so the success callback can find it
        // even if the list shifts while the call is pending.
        val item = mDateList[position]
        param["titleId"] = "${item.id}"
        mCompositeSubscription!!.add(
            retrofitService!!.delectCollection(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so its text is kept here for parsing.
                        val mData = data.string()

                        CommonTools.parsingReturnData(mData, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The row tapped is looked up again: rows removed meanwhile move
                                // it, and a second delete of it finds it gone. The list is trimmed
                                // only after the server reply parses as success, so a failed call
                                // leaves the row in place.
                                val index = mDateList.indexOf(item)
                                if (index >= 0) {
                                    mDateList.removeAt(index)
                                    recyclerView.adapter?.notifyItemRemoved(index)
                                    tvNumber.text = "（共${mDateList.size}题）"
                                }
                            }

                        })
                    }

                    override fun onCompleted() {

                    }

                    // A network or parse error is only logged, and the row stays in the list.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
        )
    }

    inner class MyAdapter(data: List<QuestionListM.DataBean>) :
        BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(R.layout.item_collect_quesstion_list, data) {
        /**
         * The question title is shown as HTML in a disabled, transparent web view. A null title
         * renders as an empty body.
         */
        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val llAll = helper.getView<LinearLayout>(R.id.llAll)
            val valueWebView = helper.getView<MyWebView>(R.id.webView)
            valueWebView.isEnabled = false
            valueWebView.setBackgroundColor(Color.TRANSPARENT);
            valueWebView.clearCache(true)
            valueWebView.loadDataWithBaseURL(null, getHtmlData(item.title ?: ""), "text/html", "utf-8", null);
            helper.setText(R.id.tvType, item.titleTypeName)
            llAll.clickDelay {
                // Before opening, tkTitles is replaced with the live list, so the layout position
                // indexes the same rows the user sees.
                CollectAnswerActivity.openMain(this@CollectQuesstionListActivity, mBean.apply { tkTitles = mDateList }, helper.layoutPosition)
            }
        }
    }

    /**
     * Wraps a fragment in a full page that fits the device width and scales images to it. For
     * example, "<p>a</p>" becomes head + "<p>a</p>" + "</body></html>".
     */
    private fun getHtmlData(bodyHTML: String): String {
        val head =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>"
        val end = "</body></html>"
        return head + bodyHTML + end
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCancleCollectMessage(message: CancleCollectEvent) {
        // The event's position is used directly as an index into the current list, so it must be
        // in range. tkTitles is reassigned so the bean keeps pointing at the shortened list.
        mDateList.removeAt(message.position)
        mBean.tkTitles = mDateList
        recyclerView.adapter?.notifyItemRemoved(message.position)
        tvNumber.text = "（共${mDateList.size}题）"
    }
}
