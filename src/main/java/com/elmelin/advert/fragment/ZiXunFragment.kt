/*
 * Shows a paged list of items fetched from the server in a RecyclerView, with pull-to-refresh and
 * load-more through SmartRefreshLayout. initData binds the refresh listener and the adapter first,
 * then sends the first request. Each request sends pageSize 10 and the current pageNo, parses the
 * JSON rows into ZiXunM, and either replaces or extends the one list the adapter draws from.
 * Tapping a row opens ZiXunDetailActivity with the row's id and raises its shown read count
 * locally.
 */
package com.elmelin.advert.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.R
import com.elmelin.advert.activity.ZiXunDetailActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.ZiXunM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.clickDelay
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.HashMap

class ZiXunFragment : BaseFragment() {

    /**
     * The adapter holds this same list by reference, so it is changed in place and must not be
     * reassigned.
     */
    private val mZiXunList = arrayListOf<ZiXunM.DataBean>()

    override fun initView(): Int {
        return R.layout.fragment_zixun
    }

    override fun initData() {
        // Setting the adapter before the first request lets the rows show as soon as the response
        // arrives.
        initRecyclerViewZiXun()
        ziXunList()
    }

    private fun ziXunList() {
        // The observer captures this map, so onNext later sees the page this request asked for,
        // not whatever pageNo holds by then.
        val map: MutableMap<String, Any> = HashMap()
        map["pageSize"] = "10"
        map["pageNum"] = pageNo
        mCompositeSubscription!!.add(retrofitService!!.ziXunList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A failed load more is asked for again by the next one.
                    if (pageNo > 1) pageNo--
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // string() consumes the body, so it is read once into a local and reused for
                    // both the result check and the Gson parse.
                    val string = data.string()
                    CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // Rows are added only inside the success callback, so a response that
                            // parsingReturnData rejects leaves the list unchanged.
                            val rows = Gson().fromJson(string, ZiXunM::class.java).rows
                            // Page 1 replaces the list, while later pages are appended to the rows
                            // already shown; the page is the one this request asked for.
                            if (map["pageNum"] == 1) {
                                mZiXunList.clear()
                            }
                            mZiXunList.addAll(rows)
                            // The whole list is redrawn, because page 1 may have replaced every
                            // row.
                            view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter?.notifyDataSetChanged()
                        }
                    })
                }

            })
        )
    }

    private fun initRecyclerViewZiXun() {
        view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number is raised before the request; a failed load lowers it again in
                // onError.
                pageNo++
                refreshLayout.finishLoadMore(400)
                ziXunList()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh(400)
                // Resetting to page 1 makes the response clear the list before adding rows.
                pageNo = 1
                ziXunList()
            }
        })
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = ZiXunAdapter(mZiXunList)
    }


    inner class ZiXunAdapter(data: MutableList<ZiXunM.DataBean>) :
        BaseQuickAdapter<ZiXunM.DataBean, BaseViewHolder>(R.layout.item_zixun, data) {

        override fun convert(helper: BaseViewHolder, item: ZiXunM.DataBean) {
            helper.getView<View>(R.id.llAll).clickDelay {
                // The result callback is empty, so nothing is done when the detail screen closes.
                startActivityForResult(Intent(requireContext(), ZiXunDetailActivity::class.java).putExtra("id", item.id)) {}
                // 本地阅读数加一
                item.nums = ((item.nums ?: "0").toInt() + 1).toString()
                // Only this row is rebound, so tvReadNumber shows the new count.
                notifyItemChanged(helper.layoutPosition)
            }
            CommonTools.showGlideRoundedImage(requireContext(), item.photo, helper.getView(R.id.ivPic))
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvReadNumber, "${item.nums}人阅读")
        }
    }
}
