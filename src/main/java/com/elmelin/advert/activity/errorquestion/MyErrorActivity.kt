/*
 * Shows the user's groups of wrongly answered questions, loaded from the server, and lets the user
 * swipe a row to delete its group or tap it to open ErrorQuesstionListActivity. myError and
 * delectError both send Constans.userId through retrofitService, do the request on the IO
 * scheduler and handle the reply on the main thread, adding their subscriptions to
 * mCompositeSubscription. Both edit mDataList, which the adapter draws from, and then notify the
 * adapter. A delete sends the row's tktitle and removes the row only after
 * CommonTools.parsingReturnData reports success.
 */
package com.elmelin.advert.activity.errorquestion

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup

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
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_my_collect.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MyErrorActivity : BaseActivity() {

    /**
     * This same list is handed to MyAdapter in onCreate; myError and delectError change it in
     * place and then notify the adapter, so the adapter is never given a new list.
     */
    private val mDataList=ArrayList<MyCollectListM.DataBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_collect)
        iv_back_title.clickDelay() {
            finish()
        }
        tv_title_title.text="错题强化"

        recyclerView.setSwipeMenuCreator(
            object : SwipeMenuCreator {
                override fun onCreateMenu(
                    swipeLeftMenu: SwipeMenu?,
                    swipeRightMenu: SwipeMenu?,
                    viewType: Int
                ) {
                    // The pixel size from R.dimen.h120 is the item width.
                    val width = resources.getDimensionPixelSize(R.dimen.h120)
                    val deleteItem =
                        SwipeMenuItem(this@MyErrorActivity).setTextColor(Color.WHITE)
                            .setBackgroundColorResource(R.color.color_E52B2B)
                            .setText("  删除错题  ")
                            .setTextSize(15).setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    // Only a right-side menu gets an item, so rows can be swiped open from one
                    // side only, with a single delete button as tall as the row.
                    swipeRightMenu!!.addMenuItem(deleteItem)
                }
            }
        )
        // 用户侧滑菜单监听
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            menuBridge.closeMenu()
            // The adapter position is used directly as an index into mDataList by delectError.
            delectError(menuBridge.adapterPosition)
        }

        val adapter= MyAdapter(mDataList)
        recyclerView.adapter=adapter
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched each time the screen comes to the front, both after onCreate and on
        // return from the question list, so changes made elsewhere show up.
        myError()
    }
    private fun myError() {
        val map= HashMap<String,Any>()
        map["userId"]=Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.myError(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object :Observer<ResponseBody>{
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so the text is kept in str for both the
                    // success check and the Gson parse.
                    val str = data.string()
                    CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The whole list is replaced by the server's rows; if rows is empty,
                            // the screen ends up empty.
                            val bean= Gson().fromJson(str, MyCollectListM::class.java)
                            val rows=bean.rows
                            mDataList.clear()
                            mDataList.addAll(rows)
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    })
                }

            }))
    }

    inner class MyAdapter(dataList: MutableList<MyCollectListM.DataBean>) :
        BaseQuickAdapter<MyCollectListM.DataBean, BaseViewHolder>(R.layout.item_collect_list, dataList) {
        override fun convert(helper: BaseViewHolder, item: MyCollectListM.DataBean) {
            val llAll=helper.getView<ConstraintLayout>(R.id.llAll)
            helper.setText(R.id.tvTitle,item.tktitle)
                .setText(R.id.tvNum,"共${item.nums}题")
            llAll.clickDelay() {
                // The row's bean is passed whole under the extra key "bean".
                startActivity(Intent(this@MyErrorActivity,ErrorQuesstionListActivity::class.java).putExtra("bean", item as Serializable))
            }

        }
    }

    private fun delectError(position:Int){
        val map= HashMap<String,Any>()
        map["userId"]=Constans.userId
        // The title is read at tap time and is what the server uses to find the group. The lookup
        // below compares against this same value.
        map["tktitle"]= mDataList[position].tktitle.toString()
        isFront = true
        showProgressDialog()
        mCompositeSubscription!!.add(retrofitService!!.delectError(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // On a failed delete the dialog is closed and mDataList is left as it was, so
                    // the row stays on screen.
                    cancelProgressDialog()
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val str = data.string()
                    CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The row is found again by the title sent, since a reload or another
                            // delete may have moved it (or dropped it) since the tap.
                            // notifyItemRemoved then animates just that row instead of rebinding
                            // the whole list.
                            val index = mDataList.indexOfFirst { it.tktitle.toString() == map["tktitle"] }
                            if (index >= 0) {
                                mDataList.removeAt(index)
                                recyclerView.adapter?.notifyItemRemoved(index)
                            }
                        }
                    })
                }

            }))
    }
}
