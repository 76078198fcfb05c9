/*
 * Shows one quiz question and reports each answer to the hosting screen as an AnswerEvent on
 * EventBus. The title and the explanation are HTML shown in two WebViews, the options are listed
 * in a RecyclerView, and open questions get a text box. bind must run before initData, because it
 * sets the lateinit question and fills mXuanZeList, which the inner adapter renders and edits in
 * place. The fields isCommit, isHaveSelector, isKaoShi and isRespuest are shared by the fragment's
 * handlers and the adapter, and they decide whether taps are accepted and how rows are coloured.
 * AnswerActivity.isFinish blocks all input after hand-in.
 */
package com.elmelin.advert.fragment

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.R
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.event.AnswerEvent
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay

import kotlinx.android.synthetic.main.fragment_answer.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnswerFragment : BaseFragment() {
    /**
     * lateinit, so touching it before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mQuestionBean: QuestionListM.DataBean
    /**
     * Holds titleTypeId as a string code; the option logic treats "4" exactly like single choice
     * "1".
     */
    internal var questionType: String = "1"   //1单选；2多选；3判断；4填空；5问答；
    /**
     * The same list instance is handed to MyAdapter, so isCheck changes made here appear on the
     * next notifyDataSetChanged.
     */
    internal val mXuanZeList = arrayListOf<QuestionListM.DataBean.DataBeanBean>()
    /**
     * Outside exam mode, once this is true, option taps are ignored and convert paints the right
     * and wrong colours.
     */
    internal var isCommit = false //提交才记录
    internal var isKaoShi = false //是否考试
    /**
     * Becomes true when a previous answer is restored or an option is tapped; it decides whether
     * the answer panel llDaAn may be shown.
     */
    var isHaveSelector = false
    /**
     * Set only by onAnswerResultMessage; until then, rows in exam mode keep neutral colours for
     * checked options.
     */
    var isRespuest =false //考试已答完

    /**
     * Clears the list before copying, so binding again does not duplicate options; apply returns
     * the fragment for chaining.
     */
    fun bind(bean: QuestionListM.DataBean, isKaoShi: Boolean = false) = apply {
        mQuestionBean = bean
        questionType = bean.titleTypeId.toString()
        mXuanZeList.clear()
        mXuanZeList.addAll(bean.tkAnswers)
        this.isKaoShi = isKaoShi
    }

    override fun initView(): Int = R.layout.fragment_answer

    override fun initData() {
        //处理显示填过的答案
        for (item in mXuanZeList) {
            // Restores an earlier answer: types 1 and 4 need an exact match with answerType, and
            // the others use containment. For example, lastData "A,C" checks options A and C.
            if (mQuestionBean.lastData.toString().isNotEmpty()) {
                if (questionType == "1" || questionType == "4") { //直接对比
                    if (mQuestionBean.lastData.toString() == item.answerType) {
                        item.isCheck = true
                        isHaveSelector = true
                    }
                } else {    //包含
                    if (mQuestionBean.lastData.toString().contains(item.answerType.toString())) {
                        item.isCheck = true
                        isHaveSelector = true
                    }
                }
            }
        }
        // The panel that shows the correct answer opens only in practice mode.
        if (isHaveSelector && !isKaoShi) llDaAn.visibility = View.VISIBLE
        // The adapter is created after the restore loop, so the first render already shows the
        // restored ticks.
        recyclerViewXuanZe.adapter = MyAdapter(mXuanZeList)

        // Types 1 and 4 need no commit button because a tap answers at once; types 2, 3 and 5
        // submit through tvCommit, and type 5 also shows the text box.
        when (questionType) {
            //1单选；2多选；3判断；4填空；5问答；
            "1" -> {
            }
            "2" -> {
                tvCommit.visibility = View.VISIBLE
            }
            "3" -> {
                tvCommit.visibility = View.VISIBLE
            }
            "4" -> {

            }
            "5" -> {
                etRemark.visibility = View.VISIBLE
                tvCommit.visibility = View.VISIBLE
            }
        }
        //交卷数据回显不能操作
        if (AnswerActivity.isFinish) {
            tvCommit.visibility = View.GONE
            etRemark.isEnabled = false
        }
        //问答
        etRemark.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // In exam mode every non-empty edit posts the text with result "1". Clearing the box
            // posts nothing, so the last non-empty text stays the last one reported.
            override fun afterTextChanged(s: Editable) {
                if (isKaoShi) {
                    val content = etRemark.text.toString()
                    if (content.isNotEmpty()) {
                        isCommit = true
                        EventBus.getDefault().post(AnswerEvent("1", content))
                    }
                }
            }
        })
        //提交答案   内容给父类做记录
        if (isKaoShi) {
            // In exam mode the button is hidden because answers are reported as they change, by
            // the text watcher and by option taps.
            tvCommit.visibility = View.GONE
        }
        // clickDelay wraps the click handler; the handler returns early after hand-in.
        tvCommit.clickDelay {
            if (AnswerActivity.isFinish) {
                CommonTools.toastShort("您已交卷！")
                return@clickDelay
            }
            //问答题
            if (questionType == "5") {
                val content = etRemark.text.toString()
                if (content.isEmpty()) {
                    CommonTools.toastShort("请先作答！")
                    return@clickDelay
                }
                // Open answers are not graded here; they are always posted with result "1".
                isCommit = true
                EventBus.getDefault().post(AnswerEvent("1", content))

                tvCommit.visibility = View.GONE
                if (!isKaoShi) {
                    llDaAn.visibility = View.VISIBLE
                    etRemark.isEnabled = false
                } else {
                    llDaAn.visibility = View.GONE
                    etRemark.isEnabled = true
                }
            } else {
                //选择题
                var content = ""
                var correctContent = ""
                var isCheck = false
                // Builds comma-joined strings of the chosen and the correct answerType values,
                // both in list order. For options A (type "1"), B and C (type "1"), checking A and
                // C gives "A,C" against "A,C", so the result is "1". Checking only A gives "A"
                // against "A,C", so the result is "2".
                for (li in mXuanZeList) {
                    if (li.isCheck) {
                        content = "$content,${li.answerType}"
                        isCheck = true
                    }
                    //正确的答案
                    if (li.type == "1") {
                        correctContent = "$correctContent,${li.answerType}"
                    }
                }
                // Drops the leading comma added by the first append; the guard avoids calling
                // substring(1) on an empty string.
                if (content.isNotEmpty()) {
                    content = content.substring(1)
                }
                if (correctContent.isNotEmpty()) {
                    correctContent = correctContent.substring(1)
                }
                // Nothing is posted and isCommit stays false, so the user can still tap options.
                if (!isCheck) {
                    CommonTools.toastShort("请先作答！")
                    return@clickDelay
                }
                isCommit = true
                // Posts "1" for correct and "2" for wrong, found by plain string equality; this
                // works because both strings follow the same list order.
                EventBus.getDefault().post(AnswerEvent(if (content == correctContent) "1" else "2", content))

                tvCommit.visibility = View.GONE
                if (!isKaoShi) {
                    // Repaints with isCommit now true, so convert shows the right and wrong picks
                    // and the correct options that were missed.
                    recyclerViewXuanZe.adapter?.notifyDataSetChanged()
                    llDaAn.visibility = View.VISIBLE
                } else {
                    llDaAn.visibility = View.GONE
                }
            }
        }

        initWebView()
        initWebViewTitle()
        webView.clearCache(true)
        // A null explanation or title is turned into an empty body before wrapping.
        webView.loadDataWithBaseURL(null, getHtmlData(mQuestionBean.jiexi?:""), "text/html", "utf-8", null)
        webViewTitle.clearCache(true)
        webViewTitle.loadDataWithBaseURL(null, getHtmlData(mQuestionBean.title?:""), "text/html", "utf-8", null)

        // The correct-answer text sits inside llDaAn, so it is seen only when that panel is shown.
        tvDaAn.text = mQuestionBean.zhengque
    }

    /**
     * Wraps the HTML fragment in a page with a non-scalable device-width viewport and CSS that
     * stretches images to the full width.
     */
    private fun getHtmlData(bodyHTML: String): String {
        val head = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>"
        val end = "</body></html>"
        return "$head$bodyHTML$end"
    }

    private fun initWebView() {
        val settings: WebSettings = webView.settings
        settings.setJavaScriptEnabled(true)
        //设置网页内容自适应屏幕宽度
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setAllowFileAccess(false)
        settings.setSaveFormData(false)
        settings.setDomStorageEnabled(true)
        //设置网页内容自适应屏幕宽度
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // The later assignment replaces the one above, so SINGLE_COLUMN is the layout in effect.
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Applies the same settings as initWebView, here to the title view.
     */
    private fun initWebViewTitle() {
        val settings: WebSettings = webViewTitle.settings

        settings.setJavaScriptEnabled(true)
        //设置网页内容自适应屏幕宽度
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setAllowFileAccess(false)
        settings.setSaveFormData(false)
        settings.setDomStorageEnabled(true)
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webViewTitle.setBackgroundColor(Color.TRANSPARENT)
    }

    //考试的交卷
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerResultMessage(message: AnswerResultEvent) {
        //回显答案
        etRemark.isEnabled = false
        // Delivered on the main thread. It locks the text box, opens the panel if anything was
        // chosen, sets isCommit so multi-choice rows are painted as graded, and sets isRespuest to
        // lift the exam override.
        if (isHaveSelector) llDaAn.visibility = View.VISIBLE
        // An answered multi-choice kept isCommit false during the exam; now it is graded.
        if (isHaveSelector) isCommit = true

        isRespuest =true
        recyclerViewXuanZe.adapter?.notifyDataSetChanged()
    }

    /**
     * data is mXuanZeList from the fragment, so it can read and change the fragment's state
     * directly.
     */
    inner class MyAdapter(var data: ArrayList<QuestionListM.DataBean.DataBeanBean>) :
        BaseQuickAdapter<QuestionListM.DataBean.DataBeanBean, BaseViewHolder>(R.layout.item_xuanze, data) {
        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean.DataBeanBean) {
            val ivSelect = helper.getView<ImageView>(R.id.ivSelect)
            val tvContent = helper.getView<TextView>(R.id.tvContent)
            val llAll = helper.getView<ConstraintLayout>(R.id.llAll)
            // convert runs for every row on each notifyDataSetChanged, so the click listener is
            // bound again each time. The colours are also reset further down before painting,
            // because views are recycled.
            tvContent.text = "${item.answerType}  ${item.answerContent}"

            //选项点击
            llAll.clickDelay {
                if (AnswerActivity.isFinish) {
                    CommonTools.toastShort("您已交卷！")
                    return@clickDelay
                }
                //提交不可点击
                if (isCommit && !isKaoShi) return@clickDelay

                // Exam mode skips the lock above, so an answer can change until hand-in.
                isHaveSelector = true
                //单选
                if (questionType == "1" || questionType == "4") {
                    // A single-choice tap unchecks every option, checks this one and posts at
                    // once: "2" when the option's type is "0", otherwise "1".
                    for (p in data) {
                        p.isCheck = false
                    }
                    item.isCheck = true
                    isCommit = true
                    EventBus.getDefault().post(AnswerEvent(if (item.type == "0") "2" else "1", item.answerType.toString()))

                    if (!isKaoShi) llDaAn.visibility = View.VISIBLE
                } else {
                    //多选
                    item.isCheck = !item.isCheck

                    // In exam mode every toggle recomputes and posts the whole selection.
                    // Unchecking everything posts "0" with empty content. isCommit stays false, so
                    // convert does not paint the rows as graded.
                    if (isKaoShi) {
                        var content = ""
                        var correctContent = ""
                        var isCheck = false
                        for (li in mXuanZeList) {
                            if (li.isCheck) {
                                content = "$content,${li.answerType}"
                                isCheck = true
                            }
                            //正确的答案
                            if (li.type == "1") {
                                correctContent = "$correctContent,${li.answerType}"
                            }
                        }
                        if (content.isNotEmpty()) {
                            content = content.substring(1)
                        }
                        if (correctContent.isNotEmpty()) {
                            correctContent = correctContent.substring(1)
                        }

                        if (!isCheck) {
                            EventBus.getDefault().post(AnswerEvent("0", content))
                            notifyDataSetChanged()
                            return@clickDelay
                        }
                        isCommit = false
                        EventBus.getDefault().post(AnswerEvent(if (content == correctContent) "1" else "2", content))
                    }

                }
                notifyDataSetChanged()
            }
            // Neutral style first, so a recycled view carries no colours from an earlier row.
            llAll.setBackgroundResource(R.drawable.share_solidf9faff_round5)
            ivSelect.setImageResource(R.mipmap.icon_answer_no_check)
            tvContent.setTextColor(resources.getColor(R.color.color_333))

            // Both branches paint checked rows alike: a blue tick for type "1" and a red cross
            // otherwise; unchecked rows stay neutral.
            if (questionType == "1" || questionType == "4") {
                if (isCommit) {
                    if (item.isCheck) {
                        if (item.type == "1") {
                            llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                            ivSelect.setImageResource(R.mipmap.icon_dui)
                            tvContent.setTextColor(resources.getColor(R.color.color_3573FF))
                        } else {
                            llAll.setBackgroundResource(R.drawable.share_solidffeaea_round5)
                            ivSelect.setImageResource(R.mipmap.icon_cuo)
                            tvContent.setTextColor(resources.getColor(R.color.color_E52B2B))
                        }
                    }
                } else {
                    if (item.isCheck) {
                        if (item.type == "1") {
                            llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                            ivSelect.setImageResource(R.mipmap.icon_dui)
                            tvContent.setTextColor(resources.getColor(R.color.color_3573FF))
                        } else {
                            llAll.setBackgroundResource(R.drawable.share_solidffeaea_round5)
                            ivSelect.setImageResource(R.mipmap.icon_cuo)
                            tvContent.setTextColor(resources.getColor(R.color.color_E52B2B))
                        }
                    }
                }
            } else {
                //多选
                if (isCommit) {
                    // After commit, checked rows are graded, and unchecked correct rows get blue
                    // text without a tick to show missed answers. Before commit, checked rows show
                    // only a tick.
                    if (item.isCheck) {
                        if (item.type == "1") {
                            llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                            ivSelect.setImageResource(R.mipmap.icon_dui)
                            tvContent.setTextColor(resources.getColor(R.color.color_3573FF))
                        } else {
                            llAll.setBackgroundResource(R.drawable.share_solidffeaea_round5)
                            ivSelect.setImageResource(R.mipmap.icon_cuo)
                            tvContent.setTextColor(resources.getColor(R.color.color_E52B2B))
                        }
                    } else if (item.type == "1") {
                        //未选的正确答案
                        llAll.setBackgroundResource(R.drawable.share_solide4efff_round5)
                        ivSelect.setImageResource(R.mipmap.icon_answer_no_check)
                        tvContent.setTextColor(resources.getColor(R.color.color_3573FF))
                    }
                } else {
                    if (item.isCheck) {
                        llAll.setBackgroundResource(R.drawable.share_solidf9faff_round5)
                        ivSelect.setImageResource(R.mipmap.icon_dui)
                        tvContent.setTextColor(resources.getColor(R.color.color_333))
                    }
                }
            }
            //考试中 未交卷
            if (isKaoShi && !isRespuest) {
                // Runs last, so during an exam it overrides any grading colours on checked rows
                // until onAnswerResultMessage sets isRespuest.
                if (item.isCheck) {
                    llAll.setBackgroundResource(R.drawable.share_solidf9faff_round5)
                    ivSelect.setImageResource(R.mipmap.icon_dui)
                    tvContent.setTextColor(resources.getColor(R.color.color_333))
                }
            }
        }
    }
}
