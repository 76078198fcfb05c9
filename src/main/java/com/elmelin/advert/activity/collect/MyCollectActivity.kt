/*
 * Shows the user's collected question sets in a swipe list, fetching them from the server each
 * time the screen resumes and letting a swipe button delete one. onCreate sets up the back button,
 * a one-button right swipe menu, its click handler and an adapter over mDataList. myCollection and
 * delectCollection each post to retrofitService on the io scheduler and handle the reply on the
 * main thread. mDataList is the state they share with the adapter: a load replaces all of its
 * rows, a delete removes one, and each then notifies the adapter. Tapping a row opens
 * CollectQuesstionListActivity with that row as the "bean" extra.
 */
package com.elmelin.advert.activity.collect

import android.os.Bundle
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.MyCollectListM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import java.util.ArrayList
import java.util.HashMap
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * 我的收藏
 */
class MyCollectActivity : BaseActivity() {

    /**
     * MyAdapter is built on this same list instance, so both replies change it in place and then
     * notify the adapter rather than assigning a new list.
     */
    val mDataList = ArrayList<MyCollectListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_collect)
        val activity = this

//----------------------------------------------------------------------------------
// 标题区域
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "我的收藏"
        //----------------------------------------------------------------------------------
        // 列表区域
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val width = resources.getDimensionPixelSize(R.dimen.h120)
            val item = SwipeMenuItem(activity)
                .setTextColor(Color.WHITE)
                .setBackgroundColorResource(R.color.color_E52B2B) //  文字背景
                .setText("  取消收藏  ") //  文字
                .setTextSize(15) //  文字大小
                .setWidth(width) //  宽度
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT) //  高度

            // leftMenu gets no item, so the only menu a row can show is this single cancel button
            // on the right.
            rightMenu!!.addMenuItem(item)
        }
        //----------------------------------------------------------------------------------
        // 侧滑菜单点击
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener {
            // The menu is closed before the request starts, so the row does not stay swiped open
            // while the delete is running.
            it.closeMenu()
            // This adapter position is used directly as an index into mDataList by
            // delectCollection.
            val position: Int = it.adapterPosition

            delectCollection(position)
        }

        //----------------------------------------------------------------------------------
        // 适配器
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = MyAdapter(mDataList)
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again every time the screen returns to the front, for example after
        // coming back from CollectQuesstionListActivity.
        myCollection()
    }

    private fun myCollection() {
        val map = HashMap<String, Any>()
        // Only the userId is sent, so the server decides which collection rows come back.
        map.put("userId", Constans.userId)

        mCompositeSubscription!!.add(
            retrofitService!!
                .myCollection(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    // On a failed request the error is only printed, and mDataList keeps whatever
                    // rows it already had.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read into a string once and reused inside the callback,
                        // because an OkHttp ResponseBody can be consumed only once.
                        val json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val body = Gson().fromJson(json, MyCollectListM::class.java)
                                val rows = body.rows
                                // Clearing before addAll replaces the old rows outright, so a
                                // reload never leaves duplicates of earlier rows behind.
                                mDataList.clear()
                                mDataList.addAll(rows)

                                val adapter = findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter
                                adapter?.notifyDataSetChanged()
                            }
                        })
                    }

                })
        )

    }

    private fun delectCollection(position: Int) {
        val map = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        // The title is copied now, when the button is clicked, and the reply later finds the row
        // again by this same map value rather than by position.
        map.put("tktitle", mDataList[position].tktitle.toString())

        isFront = true
        // The dialog is closed again in onCompleted or onError, whichever way the request ends.
        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!
                .delectCollection(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The row is found again by the title sent, since the list may
                                // have been reloaded or changed before this reply arrives; a
                                // reload after the delete has dropped it already.
                                val index = mDataList.indexOfFirst { it.tktitle.toString() == map["tktitle"] }
                                if (index >= 0) {
                                    mDataList.removeAt(index)
                                    val adapter = findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter
                                    // Only the removed row is reported to the adapter, so the rows
                                    // below it shift up without redrawing the whole list.
                                    adapter?.notifyItemRemoved(index)
                                }
                            }
                        })
                    }

                })
        )
    }

    /**
     * MyAdapter is an inner class so that convert can call the activity's startActivity.
     */
    inner class MyAdapter(data: MutableList<MyCollectListM.DataBean>) :
        BaseQuickAdapter<MyCollectListM.DataBean, BaseViewHolder>(R.layout.item_collect_list, data) {
        override fun convert(helper: BaseViewHolder, item: MyCollectListM.DataBean) {
            val llAll = helper.getView<ConstraintLayout>(R.id.llAll)

            helper
                .setText(R.id.tvTitle, item.tktitle)
                .setText(R.id.tvNum, "共" + item.nums + "题")

            // The click handler is attached to the whole row layout each time a row is bound, and
            // it passes that row's item to the next screen.
            llAll.clickDelay {
                startActivity(
                    Intent(
                        this@MyCollectActivity,
                        CollectQuesstionListActivity::class.java
                    ).putExtra("bean", item)
                )
            }
        }

    }
}
