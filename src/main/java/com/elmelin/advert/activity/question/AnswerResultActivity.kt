/*
 * Shows the summary of a finished set of questions, built from the "bean" result and the "list" of
 * questions in the intent. The screen shows the score, rate, elapsed time and answer count, plus a
 * grid of question numbers coloured by answerResult. Tapping a number posts AnswerResultEvent and
 * SelectQuestionEvent for that position, then closes. Both back paths post AnswerResultEvent and
 * return RESULT_OK with an empty intent, while the retry button returns RESULT_OK with the
 * "congxin" extra so the caller can tell the two apart. The view-answers button opens
 * AnswerDetailActivity with the same list.
 */
package com.elmelin.advert.activity.question

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.AnswerResultM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_answer_result.*
import org.greenrobot.eventbus.EventBus

class AnswerResultActivity:BaseActivity() {

    /**
     * Assigned in onCreate before initData runs, which reads it.
     */
    private lateinit var resultBean: AnswerResultM.DataBean
    private val mDataList= ArrayList<QuestionListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_result)
        iv_back_title.clickDelay {
            EventBus.getDefault().post(AnswerResultEvent())
            setResult(Activity.RESULT_OK,Intent())
            finish()
        }
        tv_title_title.text = "答题结果"
        resultBean = intent.getSerializableExtra("bean") as AnswerResultM.DataBean
        mDataList.addAll(intent.getSerializableExtra("list") as ArrayList<QuestionListM.DataBean>)
        tvLookDaAn.clickDelay {
            startActivityForResult(Intent(this@AnswerResultActivity, AnswerDetailActivity::class.java)
                    .putExtra("list", mDataList) ){
            }
        }
        tvChongXin.clickDelay {
            setResult(Activity.RESULT_OK,Intent().putExtra("congxin","congxin"))
            finish()
        }
        initData()
    }

    private fun initData() {
        tvFenShu.text = resultBean.score
        tvZhengQueLv.text = resultBean.complete+"%"
        var time=resultBean.time
        // A null time counts as 0, and a non-numeric string throws from toInt. For example, 3725
        // seconds gives 3725/3600 = 1 ("01"), then 125/60 = 2 ("02"), then 125%60 = 5 ("05"), so
        // the display is "01:02:05". Hours of 100 or more keep three digits, since only one-digit
        // parts are padded.
        val value = time?.toInt() ?: 0
        var shiStr = (value / 3600).toString()
        if (shiStr.length==1){
            shiStr="0$shiStr"
        }
        var fenStr=(value%3600/60).toString()
        if(fenStr.length==1){
            fenStr="0$fenStr"
        }
        var miaoStr=(value%3600%60).toString()
        if(miaoStr.length==1){
            miaoStr="0$miaoStr"
        }
        tvTime.text=shiStr+":"+fenStr+":"+miaoStr
        tvAnswerNumber.text = resultBean.remarks
        recyclerView.adapter = MyAdapter(mDataList)
    }


    /**
     * Makes the hardware back key do the same as the title back button. Returning true consumes
     * the key, so the default back handling does not also run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode== KeyEvent.KEYCODE_BACK){
            EventBus.getDefault().post(AnswerResultEvent())
            setResult(Activity.RESULT_OK,Intent())
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    inner class MyAdapter(data: List<QuestionListM.DataBean>) : BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(
        R.layout.item_question, data) {

        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val tvNumber = helper.getView<TextView>(R.id.tvIndex)
            // Numbers are 1-based, so position 0 shows "1".
            tvNumber.text = "${helper.layoutPosition + 1}"
            // "1" shows blue, "2" shows red, and any other value, including null, shows a neutral
            // outline.
            when (item.answerResult) {
                "1" -> {
                    tvNumber.setTextColor(resources.getColor(R.color.color_4B80F9, null))
                    tvNumber.setBackgroundResource(R.drawable.share_solide4efff_round30)
                }
                "2" -> {
                    tvNumber.setTextColor(resources.getColor(R.color.color_E52B2B, null))
                    tvNumber.setBackgroundResource(R.drawable.share_solidffeaea_round30)
                }
                else -> {
                    tvNumber.setTextColor(resources.getColor(R.color.color_333, null))
                    tvNumber.setBackgroundResource(R.drawable.share_kaungaaa_round30)
                }
            }
            // For type "5", any answerResult other than "0" replaces the blue or red style with
            // orange.
            if (item.titleTypeId == "5") {
                if (item.answerResult != "0") {
                    tvNumber.setTextColor(resources.getColor(R.color.color_FFAE6F, null))
                    tvNumber.setBackgroundResource(R.drawable.share_solidffae6f_round30)
                }
            }
            // layoutPosition is read when the number is tapped, not when the row is bound, so the
            // event carries the row's current position.
            tvNumber.clickDelay {
                EventBus.getDefault().post(AnswerResultEvent())
                EventBus.getDefault().post(SelectQuestionEvent(helper.layoutPosition))
                finish()
            }

        }

    }

}
