/*
 * Shows a read-only review of answered questions passed in through the "list" extra. onCreate
 * copies that list, then writes each question's titleTypeId into every one of its tkAnswers as
 * questionType, plus remarks and complete from ykAnswerRecords when present. The option adapter
 * binds one answer at a time and cannot see the parent question, so it reads these copied fields
 * instead. MyAdapter draws each question with two web views fed through getHtmlData and nests a
 * MyXuanZeAdapter over that question's tkAnswers.
 */
package com.elmelin.advert.activity.question

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.view.MyWebView
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_answer_detail.*

class AnswerDetailActivity:BaseActivity() {

   // The copied questions; MyAdapter is given this same list.
   private val mDataList= ArrayList<QuestionListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_detail)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "查看答案"
        // The extra must be present, because a null result cast to the non-null ArrayList type
        // throws.
        mDataList.addAll(intent.getSerializableExtra("list") as ArrayList<QuestionListM.DataBean>)
        // This copying has to finish before the adapter is set below, because MyXuanZeAdapter
        // reads questionType and complete when it binds.
        mDataList.forEach { bean ->
            bean.tkAnswers.forEach {
                it.questionType = bean.titleTypeId.toString()
                // When ykAnswerRecords is null, the answers keep their existing remarks and
                // complete.
                bean.ykAnswerRecords?.apply {
                    it.remarks = remarks
                    it.complete = complete
                }
            }
        }
        recyclerView.adapter = MyAdapter(mDataList)
    }

    // Wraps an HTML fragment in a page with a device-width viewport and a rule that fits images to
    // the view's width. For example, "<p>x</p>" becomes the head string, then "<p>x</p>", then
    // "</body></html>". It never actually returns null.
    private fun getHtmlData(bodyHTML: String): String? {
        val head =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style>" +
                    "</head><body>"
        val end = "</body></html>"
        return head + bodyHTML + end
    }

    inner class MyAdapter(data: List<QuestionListM.DataBean>) : BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(R.layout.item_answer_result, data) {

        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val recyclerview = helper.getView<NoScrollRecyclerView>(R.id.recyclerview)
            val web = helper.getView<MyWebView>(R.id.mWebView)
            val webJiexi = helper.getView<MyWebView>(R.id.mWebViewJiexi)
            recyclerview.adapter = MyXuanZeAdapter(item.tkAnswers)
            // A null ykAnswerRecords shows the text "null" in tvDate. Type "5" hides the option
            // list and shows tvDate; every other type does the reverse.
            helper.setText(R.id.tvTitle, item.titleTypeName)
                    .setText(R.id.tvDate, item.ykAnswerRecords?.remarks.toString())
                    .setText(R.id.tvDaAn, item.zhengque.toString())
                    .setGone(R.id.recyclerview, item.titleTypeId != "5")
                    .setGone(R.id.tvDate, item.titleTypeId == "5")
            web.clearCache(true)
            web.setBackgroundColor(Color.TRANSPARENT) // 设置背景色
            // With a null base URL, relative links in the fragment have nothing to resolve
            // against. A null jiexi loads an empty body. mWebView gets jiexi, and mWebViewJiexi
            // below gets title.
            web.loadDataWithBaseURL(null, getHtmlData(item.jiexi ?: ""), "text/html", "utf-8", null)

            webJiexi.clearCache(true)
            webJiexi.setBackgroundColor(Color.TRANSPARENT) // 设置背景色
            webJiexi.loadDataWithBaseURL(null, getHtmlData(item.title ?: ""), "text/html", "utf-8", null)
        }

    }

    inner class MyXuanZeAdapter(data: List<QuestionListM.DataBean.DataBeanBean>) :
        BaseQuickAdapter<QuestionListM.DataBean.DataBeanBean, BaseViewHolder>(R.layout.item_xuanze, data) {
        /**
         * Each row is first reset to the neutral look, so a recycled row does not keep the colours
         * from its last binding. For types "1" and "4", only checked options are coloured: blue
         * with a tick when type is "1", red with a cross otherwise. Other types are coloured only
         * when complete is not "0". Checked options follow the same rule, and unchecked options
         * with type "1" are also shown blue, so the right answer appears even if it was not
         * picked.
         */
        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean.DataBeanBean) {
            val ivDui = helper.getView<ImageView>(R.id.ivSelect)
            val tvContent = helper.getView<TextView>(R.id.tvContent)
            val llAll = helper.getView<ConstraintLayout>(R.id.llAll)
            tvContent.text = item.answerType + "  " + item.answerContent

            llAll.setBackgroundResource(R.drawable.share_solidf9faff_round5)
            ivDui.setImageResource(R.mipmap.icon_answer_no_check)
            tvContent.setTextColor(resources.getColor(R.color.color_333))
            if (item.questionType == "1" || item.questionType == "4") {
                if (item.isCheck) {
                    if (item.type == "1") {
                        llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                        ivDui.setImageResource(R.mipmap.icon_dui)
                        tvContent.setTextColor(resources.getColor(R.color.color_3573FF)) //正确
                    } else {
                        llAll.setBackgroundResource(R.drawable.share_solidffeaea_round5)
                        ivDui.setImageResource(R.mipmap.icon_cuo)
                        tvContent.setTextColor(resources.getColor(R.color.color_E52B2B))
                    }
                }
            } else {
                if (item.complete != "0") {
                    if (item.isCheck) {
                        if (item.type == "1") {
                            llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                            ivDui.setImageResource(R.mipmap.icon_dui)
                            tvContent.setTextColor(resources.getColor(R.color.color_3573FF)) //正确
                        } else {
                            llAll.setBackgroundResource(R.drawable.share_solidffeaea_round5)
                            ivDui.setImageResource(R.mipmap.icon_cuo)
                            tvContent.setTextColor(resources.getColor(R.color.color_E52B2B))
                        }
                    } else {
                        if (item.type == "1") {
                            llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                            ivDui.setImageResource(R.mipmap.icon_dui)
                            tvContent.setTextColor(resources.getColor(R.color.color_3573FF)) //正确
                        }
                    }
                }
            }
        }

    }
}
