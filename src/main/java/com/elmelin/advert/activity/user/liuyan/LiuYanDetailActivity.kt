/*
 * Shows one message record passed in through the intent, including its reply block, status label
 * and attached images, and lets the user delete it. onCreate reads the serialized bean stored
 * under "bean", fills the views from it and gives the image list to the inner adapter. Confirming
 * the delete dialog calls removeUserMes, which sends the request on an IO thread and handles the
 * answer on the main thread. On a parsed success it returns RESULT_OK and closes the screen.
 */
package com.elmelin.advert.activity.user.liuyan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.R
import com.elmelin.advert.activity.YuLanPicActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.LiuYanListM
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import com.makeramen.roundedimageview.RoundedImageView

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

//留言记录详情
class LiuYanDetailActivity : BaseActivity() {
    /**
     * Set from the intent in onCreate and read again later by the delete click, so it must not be
     * touched before onCreate runs.
     */
    private lateinit var liuYanBean: LiuYanListM.DataBean
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liu_yan_detail)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "留言详情"
        // The cast throws if the extra is missing or holds another type, so the caller must put a
        // LiuYanListM.DataBean under "bean".
        liuYanBean = intent.getSerializableExtra("bean") as LiuYanListM.DataBean
        CommonTools.showGlideRoundedImage(this, liuYanBean.userPhoto, findViewById(R.id.ivPic))
        findViewById<TextView>(R.id.tvTitle).text = "留言：" + liuYanBean.content
        findViewById<TextView>(R.id.tvTime).text = "${liuYanBean.createTime}"

        // Only the reply block's visibility depends on huifu; its text and time below are still
        // set even when the block is hidden.
        if (liuYanBean.huifu.isNullOrEmpty()) {
            findViewById<ConstraintLayout>(R.id.llHuiFu).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.llHuiFu).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tvHuiFuTitle).text = "回复：" + liuYanBean.huifu
        findViewById<TextView>(R.id.tvHuiFuTime).text = "${liuYanBean.huifuTime}"
        // Only the exact string "0" counts as awaiting a reply; any other value, including null,
        // shows "已回复" in grey.
        if (liuYanBean.status == "0") {
            findViewById<TextView>(R.id.tvStatus).text = "待回复"
            findViewById<TextView>(R.id.tvStatus)
                .setTextColor(resources.getColor(R.color.color_E52B2B, null))
        } else {
            findViewById<TextView>(R.id.tvStatus).text = "已回复"
            findViewById<TextView>(R.id.tvStatus)
                .setTextColor(resources.getColor(R.color.color_777, null))
        }
        findViewById<ImageView>(R.id.ivDelete).clickDelay {
            MyBaseDialog(this).setMessageText("确认要删除该留言?").setOnDialogClickListener(object :
                MyBaseDialog.OnDialogClickListener {
                override fun onClick() {
                    // The record id is sent as a string and becomes the "ids" entry in
                    // removeUserMes.
                    removeUserMes("${liuYanBean.id}")
                }
            }).show()
        }
        val data = ArrayList<String>()
        // A null or empty photos field leaves the list empty; a value like "a.jpg,b.jpg" gives two
        // images.
        liuYanBean.photos?.split(",")?.forEach {
            if (it.isNotEmpty()) data.add(it)
        }
        findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter = MyImageAdapter(data)
    }

    private fun removeUserMes(ids: String) {
        val map = HashMap<String, Any>()
        map["ids"] = ids
        // mCompositeSubscription and retrofitService are force-unwrapped, so both must be non-null
        // when the user confirms a delete.
        mCompositeSubscription!!.add(retrofitService!!.removeUserMes(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    // The progress dialog is closed on completion and again on error, so it closes
                    // on either outcome.
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // The response body is read once as a string; this listener only handles
                    // success.
                    CommonTools.parsingReturnData(data.string(),
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("删除成功")
                                // A caller that used startActivityForResult gets RESULT_OK only
                                // after a successful delete.
                                setResult(RESULT_OK, Intent())
                                finish()
                            }
                        })
                }

            }))
    }

    //图片
    inner class MyImageAdapter(var data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
            val view = helper.getView<RoundedImageView>(R.id.ivPic)
            // Every image opens the preview with the whole list under "pic", not just the tapped
            // item.
            view.clickDelay {
                startActivity(
                    Intent(
                        this@LiuYanDetailActivity,
                        YuLanPicActivity::class.java
                    ).putExtra("pic", data)
                )
            }
            CommonTools.showGlideRoundedImage(
                this@LiuYanDetailActivity, item, view
            )
        }
    }


}
