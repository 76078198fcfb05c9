/*
 * Lists the user's notes grouped by question title, reusing the collect-list layouts, and lets a
 * row be swiped to show a delete action. myNotes reloads the whole list from the server in every
 * onResume. The list is therefore current after returning from NotesQuesstionListActivity, which a
 * row tap opens with that row's bean. delectNotes shows a progress dialog, sends the row's tktitle
 * and, on an accepted reply, removes the matching row locally instead of reloading.
 */
package com.elmelin.advert.activity.note

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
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
import kotlinx.android.synthetic.main.activity_my_collect.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MyNotesActivity : BaseActivity() {

    /**
     * MyAdapter is built over this same list object, so changes made here show once the adapter is
     * notified.
     */
    val mDataList = arrayListOf<MyCollectListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_collect)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "我的笔记"

        // 设置菜单创建器。
        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val width = resources.getDimensionPixelSize(R.dimen.h120)
            // The delete button is h120 wide and as tall as the row, and it is added only to the
            // right-hand menu.
            val deleteItem: SwipeMenuItem = SwipeMenuItem(this@MyNotesActivity).setTextColor(Color.WHITE)
                    .setBackgroundColorResource(R.color.color_E52B2B)
                    .setText("  删除笔记  ")
                    .setTextSize(15).setWidth(width).setHeight(MATCH_PARENT)
            rightMenu!!.addMenuItem(deleteItem) // 在Item右侧添加一个菜单。
        }
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            menuBridge.closeMenu()
            delectNotes(menuBridge.adapterPosition)
        }

        recyclerView.adapter = MyAdapter(mDataList)
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in onCreate also covers the first showing, because onResume
        // follows onCreate.
        myNotes()
    }

    /**
     * 获得我的笔记
     */
    private fun myNotes(){
        val map = HashMap<String,Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.myNotes(map)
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
                        val reStr = data.string()
                        CommonTools.parsingReturnData(reStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val rows = Gson().fromJson(reStr, MyCollectListM::class.java).rows
                                // Clearing and then calling addAll replaces the contents but keeps
                                // the same list object that the adapter holds.
                                mDataList.clear()
                                mDataList.addAll(rows)
                                recyclerView.adapter?.notifyDataSetChanged()
                            }
                        })
                    }


                }))


    }
    /**
     * 删除笔记
     */
    private fun delectNotes(position: Int){
        val map = HashMap<String,Any>()
        map["userId"] = Constans.userId
        // The row's title is the only key sent besides the user, and map is kept so the success
        // handler can find the row by the same value.
        map["tktitle"] = "${mDataList[position].tktitle}"
        isFront = true
        showProgressDialog()
        mCompositeSubscription!!.add(retrofitService!!.delectNotes(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // On failure the row stays in the list and only the dialog is closed.
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val reStr = data.string()
                        CommonTools.parsingReturnData(reStr, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The row is found again by the title sent; a refresh or another
                                // delete in between may have moved it, or dropped it already.
                                val index = mDataList.indexOfFirst { "${it.tktitle}" == map["tktitle"] }
                                if (index >= 0) {
                                    mDataList.removeAt(index)
                                    // notifyItemRemoved updates just that row instead of rebinding
                                    // the whole list; removing index 2 of 5, for example, moves
                                    // rows 3 and 4 up by one.
                                    recyclerView.adapter?.notifyItemRemoved(index)
                                }
                            }
                        })
                    }
                }))
    }



    inner class MyAdapter(data: List<MyCollectListM.DataBean>)
        : BaseQuickAdapter<MyCollectListM.DataBean, BaseViewHolder>(R.layout.item_collect_list,data) {
        override fun convert(helper: BaseViewHolder, item: MyCollectListM.DataBean) {
            val llAll = helper.getView<ConstraintLayout>(R.id.llAll)
            // tvNum shows the question count, so nums 7 gives 共7题.
            helper.setText(R.id.tvTitle,item.tktitle).setText(R.id.tvNum,"共${item.nums}题")

            // The click handler is set on every bind, so a recycled row always opens the item it
            // currently shows.
            llAll.clickDelay {
                // The whole DataBean travels as the "bean" extra, so it must stay serializable for
                // putExtra.
                startActivity(Intent(this@MyNotesActivity,NotesQuesstionListActivity::class.java).putExtra("bean",item))
            }
        }


    }
}
