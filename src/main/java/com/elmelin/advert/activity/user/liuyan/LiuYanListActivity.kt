/*
 * Shows a pull-to-refresh list of rows fetched for Constans.userId. Each row has its text, time, a
 * status label, an avatar and a photo gallery. userMesList replaces mDataList with the server
 * rows, and removeUserMes deletes one row by id once the server confirms. MyAdapter binds the rows
 * and wires taps to the detail screen, the add screen result and deletion. MyImageAdapter opens a
 * preview of a row's photos. Both requests run on the io scheduler, deliver on the main thread and
 * are tracked in mCompositeSubscription, so mDataList is only changed on the main thread.
 */
package com.elmelin.advert.activity.user.liuyan

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.LiuYanListM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import com.elmelin.advert.activity.YuLanPicActivity
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.activity_liu_yan_list.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LiuYanListActivity : BaseActivity() {

    /**
     * MyAdapter is built from this list, and every change to it here is followed by a notify call
     * so the RecyclerView stays in step.
     */
    private val mDataList = ArrayList<LiuYanListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liu_yan_list)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "留言列表"

        tv_right_title.text = "我要留言"
        tv_right_title.clickDelay {
            startActivityForResult(Intent(this, AddLiuYanActivity::class.java), true) {
                // A non-null result from the add screen triggers a full reload, while a null
                // result such as a cancel leaves the list as it is.
                if (it != null) {
                    userMesList()
                    recyclerViewLiuYan.adapter?.notifyDataSetChanged()
                }
            }
        }

        // The adapter is attached before the first load, so the notify calls in the request
        // callbacks always find an adapter.
        recyclerViewLiuYan.adapter = MyAdapter(mDataList)

        smartRefreshLayout.setOnRefreshListener {
            // The spinner is closed after 500 ms whether or not the reload has returned yet.
            smartRefreshLayout.finishRefresh(500)
            userMesList()
        }
        // Only pull-to-refresh is enabled, because userMesList fetches every row in one call
        // without paging.
        smartRefreshLayout.setEnableLoadMore(false)

        userMesList()
    }

    /**
     * ids is sent as a string under the "ids" key; the row with that id is dropped on success.
     */
    private fun removeUserMes(ids: String) {
        val map = HashMap<String, Any>()
        map["ids"] = ids
        // mCompositeSubscription and retrofitService are non-null asserted, so this throws if
        // either is null.
        mCompositeSubscription!!.add(
            retrofitService!!.removeUserMes(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() = cancelProgressDialog()
                    // A failed request is only logged and the dialog is dismissed, leaving
                    // mDataList unchanged.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // This listener implements only the success callback.
                        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Rows may have moved or been reloaded since the tap.
                                val position = mDataList.indexOfFirst { it.id == ids }
                                if (position >= 0) {
                                    mDataList.removeAt(position)
                                    recyclerViewLiuYan.adapter?.notifyItemRemoved(position)
                                }
                                CommonTools.toastShort("删除成功")
                            }
                        })
                    }
                })
        )
    }

    private fun userMesList() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.userMesList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() = cancelProgressDialog()
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read once into a local because ResponseBody.string()
                        // consumes the stream, and the text is needed both for the status check
                        // and for Gson.
                        val returnData = data.string()
                        CommonTools.parsingReturnData(returnData, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val liuYanListM = Gson().fromJson(returnData, LiuYanListM::class.java)
                                val rows = liuYanListM.rows
                                // Clearing and then adding replaces the whole list, so a reload
                                // never duplicates rows.
                                mDataList.clear()
                                mDataList.addAll(rows)
                                recyclerViewLiuYan.adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                })
        )
    }

    /**
     * It is inner so it can reach mDataList, recyclerViewLiuYan and the activity's
     * startActivityForResult.
     */
    inner class MyAdapter(data: List<LiuYanListM.DataBean>) :
        BaseQuickAdapter<LiuYanListM.DataBean, BaseViewHolder>(R.layout.item_liuyan_list, data) {
        override fun convert(helper: BaseViewHolder, item: LiuYanListM.DataBean) {
            val llAll = helper.getView<ConstraintLayout>(R.id.llAll)
            val ivDelete = helper.getView<ImageView>(R.id.iv_remove)
            val imageRecyclerView = helper.getView<NoScrollRecyclerView>(R.id.imageRecyclerView)
            val ivPic = helper.getView<RoundedImageView>(R.id.iv_pic)

            llAll.clickDelay {
                startActivityForResult(
                    Intent(this@LiuYanListActivity, LiuYanDetailActivity::class.java).putExtra("bean", item)
                ) {
                    // A non-null result from the detail screen removes the row locally without
                    // reloading or calling the server.
                    if (it != null) {
                        mDataList.removeAt(helper.layoutPosition)
                        recyclerViewLiuYan.adapter?.notifyItemRemoved(helper.layoutPosition)
                    }
                }
            }

            ivDelete.clickDelay {
                // The row is removed only after the server confirms, so it stays visible if the
                // request fails.
                removeUserMes(item.id.toString())
            }

            val picList = ArrayList<String>()
            // A null or empty photos field leaves the gallery empty; "a.jpg,b.jpg" yields two entries.
            item.photos?.split(",")?.forEach {
                if (it.isNotEmpty()) picList.add(it)
            }
            // Each bind creates a fresh image adapter, so a recycled view never shows another
            // row's photos.
            imageRecyclerView.adapter = MyImageAdapter(picList)

            CommonTools.showGlideRoundedImage(this@LiuYanListActivity, item.userPhoto, ivPic)

            helper
                .setText(R.id.tv_content, "留言：${item.content}")
                .setText(R.id.tv_time, item.createTime.toString())
                .setText(R.id.tv_type, if (item.status == "0") "待回复" else "已回复")
                .setTextColor(
                    R.id.tv_type,
                    if (item.status == "0") resources.getColor(R.color.color_E52B2B) else resources.getColor(R.color.color_777)
                )
        }
    }

    inner class MyImageAdapter(var data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image, data) {

        override fun convert(helper: BaseViewHolder, item: String) {
            val ivPic = helper.getView<RoundedImageView>(R.id.ivPic)

            // Tapping any photo passes the row's whole URL list to the preview, not just the
            // tapped item.
            ivPic.clickDelay {
                startActivity(
                    Intent(
                        this@LiuYanListActivity,
                        YuLanPicActivity::class.java
                    ).putExtra("pic", data)
                )
            }

            CommonTools.showGlideRoundedImage(this@LiuYanListActivity, item, ivPic)
        }

    }

}
