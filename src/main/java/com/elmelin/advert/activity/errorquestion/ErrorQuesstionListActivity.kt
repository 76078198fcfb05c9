/*
 * Shows the wrong questions saved under one question bank and lets the user delete them or open
 * one to answer. onCreate reads the bank passed as the "bean" extra, fills the header, then calls
 * errorList. errorList fetches the rows, fills mDateList, and installs the swipe delete menu and
 * the adapter. Deleting goes through delectError, and a CancleCollectEvent from the event bus also
 * removes a row. The adapter, both removal paths and mBean.tkTitles all share the one mDateList,
 * so the list and the adapter notifications must change together.
 */
package com.elmelin.advert.activity.errorquestion

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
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
import java.util.HashMap

class ErrorQuesstionListActivity : BaseActivity() {

    /**
     * The adapter shows this list as is, so every removal here must be followed by
     * notifyItemRemoved with the same index.
     */
    val mDateList = ArrayList<QuestionListM.DataBean>()
    /**
     * Set in onCreate before errorList runs, because errorList reads tktitle from it. The cast
     * throws if the extra is missing or of another type.
     */
    lateinit var mBean: MyCollectListM.DataBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_quesstion_list)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "错题列表"
        mBean = intent.getSerializableExtra("bean") as MyCollectListM.DataBean
        tvTitle.text = mBean.tktitle
        // The header count comes from the bank's nums at first, and the removal paths later
        // rewrite it from mDateList.size.
        tvNumber.text = "（共${mBean.nums}题）"
        // Called only after mBean is assigned, because the request body is built from
        // mBean.tktitle.
        errorList()
    }

    /**
     * 错题数据列表
     */
    private fun errorList() {
        var map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["tktitle"] = mBean.tktitle.toString()
        isFront = true
        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.errorList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // The progress dialog is dismissed on completion and also on error, so a
                    // failed request does not leave it showing.
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read into a string once and reused both for the status check
                        // and for Gson parsing.
                        var dataStr = data.string()
                        CommonTools.parsingReturnData(dataStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The rows are parsed only when parsingReturnData reports success.
                                // Each row contributes its tkTitle, and rows whose tkTitle is null
                                // are skipped, so three rows with one null title give two entries.
                                var bean = Gson().fromJson(dataStr, QuestionListM::class.java)
                                mDateList.clear()
                                for (i in bean.rows) {
                                    i.tkTitle?.let { mDateList.add(it) }
                                }
                                // After this assignment mBean.tkTitles refers to the same list the
                                // adapter shows, and that mBean is what a row click passes to
                                // ErrorAnswerActivity.
                                mBean.tkTitles = mDateList

                                //设置侧滑菜单的创建者
                                recyclerView.setSwipeMenuCreator { swipeLeftMenu, swipeRightMenu, viewType -> // 1. MATCH_PARENT 自适应高度，保持和Item一样高;
                                    // 2. 指定具体的高，比如80;
                                    // 3. WRAP_CONTENT，自身高度，不推荐;
                                    val width = resources.getDimensionPixelSize(R.dimen.h120)
                                    // FILL_PARENT makes the menu item match the row's height,
                                    // which is option 1 in the note above.
                                    val height = ViewGroup.LayoutParams.FILL_PARENT
                                    val delectItem = SwipeMenuItem(this@ErrorQuesstionListActivity)
                                        .setTextColor(Color.WHITE)
                                        .setBackgroundColorResource(R.color.color_E52B2B)
                                        .setText("    删除    ")
                                        .setTextSize(15)
                                        .setWidth(width) // 设置宽。
                                        .setHeight(height)
                                    // Each row gets exactly one item, a delete button, on the
                                    // right side.
                                    swipeRightMenu!!.addMenuItem(delectItem)
                                }
                                recyclerView.setSwipeMenuItemClickListener { menuBridge ->
                                    menuBridge.closeMenu()
                                    val position = menuBridge.adapterPosition
                                    // The position comes from the menu bridge at tap time; it
                                    // indexes mDateList when the delete request is built, and the
                                    // success callback finds that row again.
                                    delectError(position)
                                }
                                // A new adapter is set on every load, wrapping mDateList itself
                                // rather than a copy of it.
                                recyclerView.adapter =
                                    MyAdapter(mDateList)
                            }
                        })
                    }
                })
        )
    }

    /**
     * 删除错题
     */
    fun delectError(position: Int) {
        var map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // The row is captured before the request is sent, so the success callback can look it up
        // by value even if positions have shifted in the meantime.
        val item = mDateList[position]
        map["titleId"] = item.id.toString()
        mCompositeSubscription!!.add(
            retrofitService!!
                .delectError(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // Unlike errorList, no progress dialog is shown, so completion has nothing to
                    // dismiss.
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        var dataStr = data.string()
                        CommonTools.parsingReturnData(dataStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Removes the row tapped wherever it is now, since another row may
                                // have been removed before this response arrives; a second delete
                                // of it finds it gone.
                                val index = mDateList.indexOf(item)
                                if (index >= 0) {
                                    mDateList.removeAt(index)
                                    recyclerView.adapter?.notifyItemRemoved(index)
                                    tvNumber.text ="（共${mDateList.size}题）"
                                }
                            }
                        })
                    }
                })
        )
    }

    /**
     * An inner class, so convert can reach mBean and the activity when it opens the answer screen.
     */
    inner class MyAdapter(data: List<QuestionListM.DataBean>) :
        BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(R.layout.item_collect_quesstion_list, data) {

        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val llAll = helper.getView<LinearLayout>(R.id.llAll)

            var webView = helper.getView<MyWebView>(R.id.webView)
            webView.setBackgroundColor(Color.TRANSPARENT)
            // The cache is cleared before each bind, and a null title loads an empty body inside
            // the page wrapper.
            webView.clearCache(true)
            webView.loadDataWithBaseURL(null, getHtmlData(item.title ?: ""), "text/html", "utf-8", null)
            helper.setText(R.id.tvType, item.titleTypeName)
            llAll.clickDelay {
                // layoutPosition is read when the row is clicked, not when it is bound, so it
                // reflects any removals made since binding.
                ErrorAnswerActivity.openMain(this@ErrorQuesstionListActivity, mBean, helper.layoutPosition)
            }

        }

    }

    /**
     * Wraps the question's HTML fragment in a full page whose viewport and img rule scale images
     * to the WebView's width.
     */
    private fun getHtmlData(bodyHTML: String): String {
        val head =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>"
        return "$head$bodyHTML</body></html>"
    }


    /**
     * 取消收藏题目后刷新列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCancleCollectMessage(message: CancleCollectEvent) {
        // The event's position is used directly as the index into mDateList and as the index
        // passed to the adapter notification.
        mDateList.removeAt(message.position)
        recyclerView.adapter?.notifyItemRemoved(message.position)
        // The count is recomputed from the list here, as in the delete path.
        tvNumber.text ="（共${mDateList.size}题）"
    }
}
