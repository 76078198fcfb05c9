/*
 * Shows the questions of one note collection passed in the launching intent, each drawn as HTML in
 * a web view row with a swipe-to-delete menu. onCreate fills mDateList from the bean's tkTitles
 * and binds MyAdapter to it. Swiping a row and tapping delete sends the row's id through
 * delectNotes, and the row leaves mDateList only after a successful reply. notesList reloads the
 * rows for the bean's tktitle from the server and rebuilds the menu and adapter. Row positions
 * from the swipe menu and from CancleCollectEvent are indexes into mDateList, which also drives
 * the count label.
 */
package com.elmelin.advert.activity.note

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

class NotesQuesstionListActivity : BaseActivity() {

    /**
     * Rows shown by the adapter; every removal edits this list first and then notifies the adapter
     * at the same index.
     */
    private val mDateList = ArrayList<QuestionListM.DataBean>()

    /**
     * Set in onCreate; notesList, the row click and the adapter read it, so they must run after
     * onCreate.
     */
    private lateinit var mBean : MyCollectListM.DataBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_quesstion_list)
        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "笔记列表"

        // The activity must be started with a "bean" extra of this type; a missing extra makes the
        // cast throw.
        mBean = intent.getSerializableExtra("bean") as MyCollectListM.DataBean
        tvTitle.text = mBean.tktitle
        // The first count comes from the bean's nums, while later counts use mDateList.size. For
        // example, 5 rows become 4 after one delete, and the label then reads 共4题.
        tvNumber.text = "（共${mBean.nums}题）"
        mDateList.addAll(mBean.tkTitles)


       // Adds one fixed-width delete item to the right-hand swipe menu of every row; the left menu
       // stays empty.
       recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
           val width = resources.getDimensionPixelSize(R.dimen.h120)
           val deleteItem = SwipeMenuItem(this@NotesQuesstionListActivity)
                   .setTextColor(Color.WHITE)
                   .setBackgroundColorResource(R.color.color_E52B2B)
                   .setText("    删除    ")
                   .setTextSize(15)
                   .setWidth(width)
                   .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
           rightMenu!!.addMenuItem(deleteItem)
       }
        recyclerView.setSwipeMenuItemClickListener{ menuBridge ->
            menuBridge.closeMenu()
            // The swiped row's adapter position is taken as an index into mDateList.
            val adapterPosition = menuBridge.adapterPosition
            delectNotes(adapterPosition)
        }

        recyclerView.adapter = MyAdapter(mDateList)
    }

    /**
     * 题目列表
     */
    private fun notesList(){
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // The title is sent as a string template; the server uses it with userId to pick the rows.
        map["tktitle"] = "${mBean.tktitle}" // 题目标题

        mCompositeSubscription!!.add(
                retrofitService!!.notesList(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {

                            override fun onCompleted() {
                                // The progress dialog is closed on both completion and error, so
                                // it never stays open after the request ends.
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }

                            override fun onNext(responseBody: ResponseBody) {
                                // The body is read once into json, which serves both the
                                // return-code check and the Gson parse below.
                                val json = responseBody.string()
                                CommonTools.parsingReturnData(json, object :CommonTools.OnParsingReturnListener{
                                    override fun onParsingSuccess() {
                                        val gson = Gson()
                                        val list = gson.fromJson(json, QuestionListM::class.java).rows
                                        // The list is cleared and refilled in place rather than
                                        // replaced, so code holding mDateList sees the new rows.
                                        // Rows whose tkTitle is null are skipped: 3 rows with one
                                        // null give 2 entries.
                                        mDateList.clear()
                                        list.forEach {
                                            it.tkTitle?.apply {mDateList.add(this) }
                                        }
                                        mBean.tkTitles = mDateList
                                        // The menu, the click listener and a new adapter are bound
                                        // again over the refilled list.
                                        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
                                            val width = resources.getDimensionPixelSize(R.dimen.h120)
                                            val deleteItem = SwipeMenuItem(this@NotesQuesstionListActivity)
                                                    .setTextColor(Color.WHITE)
                                                    .setBackgroundColorResource(R.color.color_E52B2B)
                                                    .setText("    删除    ")
                                                    .setTextSize(15)
                                                    .setWidth(width)
                                                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                                            rightMenu!!.addMenuItem(deleteItem)
                                        }
                                        recyclerView.setSwipeMenuItemClickListener{ menuBridge ->
                                            menuBridge.closeMenu()
                                            val adapterPosition = menuBridge.adapterPosition
                                            delectNotes(adapterPosition)
                                        }
                                        recyclerView.adapter = MyAdapter(mDateList)
                                    }
                                })
                            }

                        }))

    }

    /**
     * 删除笔记
     */
    fun delectNotes(position:Int){
        val map = HashMap<String, Any>()
        map["userId"] =  Constans.userId
        // The row object is captured before the request so the success handler can look it up by
        // identity instead of trusting the old position.
        val item = mDateList[position]
        map["titleId"] = "${item.id}" // 此题目的标题ID

        mCompositeSubscription!!.add(
                retrofitService!!.delectNotes(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {

                            // Nothing to close here, since this request shows no progress dialog.
                            override fun onCompleted() {

                            }

                            override fun onError(e: Throwable) {
                                // A failed request is only logged; the list and count stay as they
                                // were.
                                e.printStackTrace()
                            }

                            override fun onNext(responseBody: ResponseBody) {
                                val json = responseBody.string()
                                CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener{
                                    override fun onParsingSuccess() {
                                        // The row is removed locally only after the server reports
                                        // success. A failed delete leaves the list unchanged. The
                                        // row is found again, since rows removed meanwhile move it
                                        // and a second delete of it finds it gone.
                                        val index = mDateList.indexOf(item)
                                        if (index >= 0) {
                                            mDateList.removeAt(index)
                                            recyclerView.adapter?.notifyItemRemoved(index)
                                            tvNumber.text = "（共${mDateList.size}题）"
                                        }
                                    }
                                })
                            }

                        }))
    }

    inner class MyAdapter(data : List<QuestionListM.DataBean>) : BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(R.layout.item_collect_quesstion_list, data) {
        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val llAll = helper.getView<LinearLayout>(R.id.llAll)
            val webView = helper.getView<MyWebView>(R.id.webView)
            webView.apply {
                setBackgroundColor(Color.TRANSPARENT)
                // clearCache(true) drops the web view's cache, disk files included, on every bind.
                clearCache(true)
            }
            // A null title renders as an empty page.
            val data = getHtmlData(item.title ?: "")
            // With no base URL, the markup must not depend on relative links.
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
            helper.setText(R.id.tvType, item.titleTypeName)
            llAll.clickDelay {
               // Passes the bean with its tkTitles set to the current rows, plus the row's layout
               // position, so the position matches the list after deletions.
               NotesAnswerActivity.openMain(this@NotesQuesstionListActivity, mBean.apply { tkTitles = mDateList }, helper.layoutPosition)
            }
        }
    }

    /**
     * 使webView文字不动
     * @param bodyHTML
     * @return
     */
    private fun getHtmlData(bodyHTML: String): String {
        // The viewport meta fixes the scale at 1 and turns off pinch zoom. The style makes images
        // fill the container width with proportional height. bodyHTML is inserted as markup, not
        // escaped text.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>" + bodyHTML + "</body></html>"
    }

    /**
     * 取消收藏
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCancleCollectMessage(message: CancleCollectEvent) {
        // Runs on the main thread; message.position must be the row's current index in mDateList,
        // since the row is removed by position and not by identity.
        mDateList.removeAt(message.position)
        recyclerView.adapter?.notifyItemRemoved(message.position)
        tvNumber.text = "（共${mDateList.size}题）"
    }
}
