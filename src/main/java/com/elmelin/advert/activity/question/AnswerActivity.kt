/*
 * Runs one answering session over a question bank: each question becomes an AnswerFragment page in
 * viewPager, with a header (type name, position, total, collect state) and buttons for paging,
 * picking, feedback, notes and collecting. Startup starts a one-second clock and calls
 * getTikuByUser, which may resume saved progress after a dialog; otherwise questionList loads the
 * bank fresh. Either path fills mDataList, fragments and titles, which must stay index-aligned
 * with the pager pages. Answers arrive through onAnswerEvent and are stored on the current
 * question; in type "0" each one is saved at once, while type "1" keeps them until the tvJiaoJuan
 * submit. Every exit path builds one record per question and calls answerQuestion with the elapsed
 * seconds, and the companion flags isFinish and isAns then decide whether further submits and a
 * plain back press are allowed.
 */
package com.elmelin.advert.activity.question

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.activity.note.MarkNoteActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.AnswerResultM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.event.AnswerEvent
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.fragment.AnswerFragment
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.TabViewPagerAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_answer.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.Serializable
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Needs bankId, title and type as intent extras, so it is normally started through openMain. The
 * EventBus subscribers at the end feed it question picks, answers and the end-of-exam signal.
 */
class AnswerActivity : BaseActivity() {

    companion object {

        /**
         * Set to true after a final submission succeeds or an AnswerResultEvent arrives. While
         * true, tvJiaoJuan ignores clicks, and the value is passed to
         * SelectQuestionOfKaoShiActivity. Because it lives in the companion, it is shared by every
         * instance, so onCreate resets it.
         */
        var isFinish = false
        /**
         * True once the user may leave without confirmation; while false, back and the title back
         * button route through tipAnswerQuestion.
         */
        var isAns = false

        /**
         * Intent extra keys written by openMain and read back in onCreate and in answerQuestion's
         * restart path.
         */
        val POSOTION_title = "position_title"
        val POSOTION_id = "position_id"
        val POSOTION_type = "position_type"

        /**
         * Starts a fresh AnswerActivity for the given bank. answerQuestion also calls this with
         * the same bankId, title and type to restart a bank from the result screen.
         */
        fun openMain(context: Context, id: String, title: String,type:String) {
            val intent = Intent(context, AnswerActivity::class.java)
            intent.putExtra(POSOTION_title, title)
            intent.putExtra(POSOTION_id, id)
            intent.putExtra(POSOTION_type, type)
            context.startActivity(intent)
        }
    }

    /**
     * Created in onCreate and cancelled on submit, on give-up and in onDestroy. A cancelled
     * java.util.Timer cannot take new tasks, so once stopped the clock stays stopped for this
     * instance.
     */
    lateinit var timer: Timer
    /**
     * Elapsed seconds, incremented on the timer thread and sent as the "time" field on final
     * submission. answerQuestion treats the string "0" as a per-question save rather than a final
     * submission.
     */
    var time = 0
    /**
     * Questions in page order: entry i is shown by fragments[i] on pager page i. Each entry
     * carries answerResult ("0" counts as unanswered), colStutas ("0" means not collected) and the
     * ykAnswerRecords record that is sent to the server.
     */
    var mDataList = ArrayList<QuestionListM.DataBean>()
    /**
     * Parallel to mDataList and titles, and handed to TabViewPagerAdapter. Every entry of titles
     * is an empty string, one per question.
     */
    var fragments = ArrayList<Fragment>()
    var titles = ArrayList<String>()
    /**
     * "1" shows the clock and the tvJiaoJuan submit button and binds each AnswerFragment with
     * true. "0" saves every answer as it is given and turns the last page's next button into a
     * submit. Defaults to "0" when the extra is missing.
     */
    var type="0"
    /**
     * Sent under different keys by each request: "id" for questionList, "tKId" for answerQuestion
     * and "tkId" for getTikuByUser.
     */
    var bankId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer)

        // Same guard as onKeyDown: until isAns is true, leaving goes through the give-up or submit
        // flow in tipAnswerQuestion instead of closing straight away.
        iv_back_title.clickDelay {
            if (!isAns) {
                tipAnswerQuestion()
            } else {
                finish()
            }
        }
        tv_title_title.text = intent.getStringExtra(POSOTION_title)

        // Both flags are companion values and may still hold true from an earlier instance, for
        // example one that restarted itself through openMain. Resetting them here makes each
        // session start open.
        isFinish = false
        isAns = false
        bankId = intent.getStringExtra(POSOTION_id) ?: ""
        type = intent.getStringExtra(POSOTION_type)?:"0"

        time = 0
        timer = Timer()
        // Fires at once and then about every 1000 ms. The text is formatted on the timer thread
        // and set on the UI thread, and each field is padded to two digits only when it has one.
        // Example: time = 3725 gives 3725/3600 = 1 → "01", 3725%3600 = 125, 125/60 = 2 → "02",
        // 125%60 = 5 → "05", shown as "01:02:05". Because the count is incremented after display,
        // the first tick shows 00:00:00.
        timer.schedule(object : TimerTask() {
            override fun run() {
                var hh = (time / 3600).toString()
                if (hh.length == 1) {
                    hh = "0$hh"
                }
                var mm = (time % 3600 / 60).toString()
                if (mm.length == 1) {
                    mm = "0$mm"
                }
                var ss = (time % 3600 % 60).toString()
                if (ss.length == 1) {
                    ss = "0$ss"
                }
                runOnUiThread {
                    tvTime.text = hh + ":" + mm + ":" + ss
                }
                time += 1
            }
        }, Date(), 1000)


        // The clock and the submit button appear only in type "1". In type "0" they keep their
        // layout defaults, and the session ends through the last page's next button or through
        // leaving.
        if (type == "1"){
            tvTime.visibility = View.VISIBLE
            tvJiaoJuan.visibility = View.VISIBLE
            tvJiaoJuan.clickDelay {
                // Blocks a second submission after a successful one. An empty list means no
                // questions have loaded yet.
                if (isFinish) return@clickDelay
                if (mDataList.isEmpty()) return@clickDelay
                // 交卷
                var isOver = true
                // 答案实体集合
                val list = ArrayList<QuestionListM.DataBean.Records>()
                // 遍历看是否有题未答
                for (b in mDataList) {
                    // Each unanswered question gets a placeholder record with complete "0" and
                    // empty remarks, so the server receives an entry for it too. Answered
                    // questions keep the record set by onAnswerEvent or by the resume path.
                    if (b.answerResult == "0") {
                        val data = QuestionListM.DataBean.Records()
                        data.complete = "0"
                        data.remarks = ""
                        data.titleId = b.id.toString()
                        b.ykAnswerRecords = data
                        isOver = false
                    }
                    // A question whose record is still null is left out of the list rather than
                    // sent as null.
                    list.add(b.ykAnswerRecords ?: continue)
                }

                // When everything is answered, the paper is submitted without asking. Otherwise a
                // confirm dialog warns about unfinished questions first. Both paths stop the clock
                // and call answerQuestion with intentType 0, so a successful response opens the
                // result screen, and with status "1".
                if (isOver) {
                    timer.cancel()
                    answerQuestion(list, 0, time.toString(), "1")
                } else {

                    MyBaseDialog(this)
                            .setMessageText("你有题目未做完，确定交卷吗?")
                            .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                override fun onClick() {
                                    timer.cancel()
                                    answerQuestion(list, 0, time.toString(), "1")
                                }
                            }).show()
                }

            }

        }
        // Opens a picker with the whole list so it can show each question's state. The result
        // callback is empty, and a picked position is applied by onSelectQuestionMessage when a
        // SelectQuestionEvent arrives. Type "1" uses a different picker and also passes isFinish.
        tvSelectQuestion.clickDelay {
            if (mDataList.isEmpty()) return@clickDelay
            if(type == "0"){
                startActivityForResult(Intent(this, SelectQuestionActivity::class.java).putExtra("list", mDataList as Serializable)) {

                }
            }else{
                startActivityForResult(Intent(this, SelectQuestionOfKaoShiActivity::class.java).putExtra("list", mDataList as Serializable).putExtra("isFinish",isFinish)) {

                }
            }

        }

        // Moves back one page and refreshes the header directly. The header is always taken from
        // mDataList at the new pager index, and the collect button is redrawn from colStutas.
        tvLast.clickDelay {
            if (mDataList.isEmpty()) return@clickDelay

            if (viewPager.currentItem == 0) {
                CommonTools.toastShort("已经是第一道题！")
                return@clickDelay
            }
            viewPager.currentItem = viewPager.currentItem - 1
            tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
            tvAnswerNumber.text = (viewPager.currentItem + 1).toString()
            tvQuesionNumber.text = "/" + mDataList.size
            if (mDataList[viewPager.currentItem].colStutas == "0") {
                tvCollect.text = "收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(R.mipmap.icon_answer_shoucang),
                        null,
                        null
                )
            } else {
                tvCollect.text = "已收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                        null,
                        null
                )
            }

        }
        // On any page but the last, moves forward and refreshes the header like tvLast. On the
        // last page it submits instead.
        tvNext.clickDelay {

            if (mDataList.isEmpty()) return@clickDelay
            // Last-page submit: unanswered questions get placeholder records as in tvJiaoJuan, but
            // no confirm dialog is shown. The clock stops and answerQuestion runs with intentType
            // 0 and status "0". onPageSelected hides this button on the last page in type "1", so
            // this branch is reached through the button labelled "提交" in type "0".
            if (viewPager.currentItem == fragments.size - 1) {
                // 提交
                val list = ArrayList<QuestionListM.DataBean.Records>()
                for (b in mDataList) {
                    if (b.answerResult == "0") {
                        val data = QuestionListM.DataBean.Records()
                        data.complete = "0"
                        data.remarks = ""
                        data.titleId = b.id.toString()
                        b.ykAnswerRecords = data
                    }
                    list.add(b.ykAnswerRecords ?: continue)
                }
                timer.cancel()
                answerQuestion(list, 0, time.toString(), "0")

                return@clickDelay
            }
            viewPager.currentItem = viewPager.currentItem + 1
            tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
            tvAnswerNumber.text = (viewPager.currentItem + 1).toString()
            tvQuesionNumber.text = "/" + mDataList.size
            if (mDataList[viewPager.currentItem].colStutas == "0") {
                tvCollect.text = "收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(R.mipmap.icon_answer_shoucang),
                        null,
                        null
                )
            } else {
                tvCollect.text = "已收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                        null,
                        null
                )
            }

        }
        // Sends the current question to FanKuiActivity; the result callback does nothing.
        tvFeedback.clickDelay {
            if (mDataList.isEmpty()) return@clickDelay
            startActivityForResult(Intent(this, FanKuiActivity::class.java).putExtra("bean", mDataList[viewPager.currentItem] as Serializable)) {

            }
        }

        // Sends the current question to MarkNoteActivity; the result callback does nothing.
        tvMakeNote.clickDelay {
            if (mDataList.isEmpty()) return@clickDelay
            startActivityForResult(Intent(this, MarkNoteActivity::class.java).putExtra("bean", mDataList[viewPager.currentItem] as Serializable)) {

            }
        }

        // Adds or removes the current question depending on colStutas. The flag and the button
        // change only when the server reply parses as success, in addCollection or
        // delectCollection.
        tvCollect.clickDelay {
            if (mDataList.isEmpty()) return@clickDelay
            if (mDataList[viewPager.currentItem].colStutas == "0") {
                addCollection(mDataList[viewPager.currentItem].id.toString())
            } else {
                //移除收藏
                delectCollection(mDataList[viewPager.currentItem].id.toString())
            }
        }

        // Keeps the navigation buttons and the header in step with the shown page, whether it
        // changed by swipe or by code.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // tvLast is hidden on the first page. On the last page tvNext is hidden in type "1";
            // in type "0" it stays visible and becomes the submit button. Its text is reset to
            // "下一题" first so it does not keep "提交" after leaving the last page.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    tvLast.visibility = View.INVISIBLE
                } else {
                    tvLast.visibility = View.VISIBLE
                }

                tvNext.text = "下一题"
                if (position == mDataList.size - 1) {
                    tvNext.visibility = View.INVISIBLE
                    if (type == "0"){
                        tvNext.text = "提交"
                        tvNext.visibility = View.VISIBLE
                    }
                } else {
                    tvNext.visibility = View.VISIBLE
                }


                //题目类型
                tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
                //第多少题
                tvAnswerNumber.text = (viewPager.currentItem + 1).toString()
                // 总共多少题
                tvQuesionNumber.text = "/" + mDataList.size
                if (mDataList[viewPager.currentItem].colStutas == "0") {
                    tvCollect.text = "收藏"
                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            resources.getDrawable(R.mipmap.icon_answer_shoucang),
                            null,
                            null
                    )
                } else {
                    tvCollect.text = "已收藏"
                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                            null,
                            null
                    )
                }

            }
        })

        // Everything is wired up before loading, so the listeners are ready once getTikuByUser or
        // questionList fills the pager.
        getTikuByUser()
    }

    // region 收藏
    private fun addCollection(titleId: String) {
        // Posts userId and titleId to the collect endpoint. On success the question shown at
        // response time is marked collected ("1") and the button is redrawn from that flag.
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["titleId"] = titleId

        mCompositeSubscription!!.add(
                retrofitService!!.addCollection(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onNext(data: ResponseBody) {

                                val strData = data.string()
                                CommonTools.parsingReturnData(strData, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {

                                        // The flag is set before the check below, so the redraw
                                        // follows the new value.
                                        mDataList[viewPager.currentItem].colStutas = "1"
                                        if (mDataList[viewPager.currentItem].colStutas == "0") {
                                            tvCollect.text = "收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang),
                                                    null,
                                                    null
                                            )
                                        } else {
                                            tvCollect.text = "已收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                                                    null,
                                                    null
                                            )
                                        }
                                    }
                                })
                            }

                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }
                        })
        )
    }

    /**
     * Mirror of addCollection: on a successful reply the question shown at response time gets
     * colStutas "0", and the button reverts to "收藏".
     */
    private fun delectCollection(titleId: String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["titleId"] = titleId

        mCompositeSubscription!!.add(
                retrofitService!!.delectCollection(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onNext(data: ResponseBody) {

                                val strData = data.string()
                                CommonTools.parsingReturnData(strData, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        mDataList[viewPager.currentItem].colStutas = "0"
                                        if (mDataList[viewPager.currentItem].colStutas == "0") {
                                            tvCollect.text = "收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang),
                                                    null,
                                                    null
                                            )
                                        } else {
                                            tvCollect.text = "已收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                                                    null,
                                                    null
                                            )
                                        }
                                    }
                                })
                            }

                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }
                        })
        )
    }
    // endregion

    // region 获取题目
    fun questionList() {
        // Fresh load, used when there is no saved progress or the user declines to resume. Reads
        // the questions from rows, builds one AnswerFragment per question in the same order, and
        // shows page 0. It never restores earlier answers.
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["id"] = bankId
        isFront = true
        showProgressDialog()
        mCompositeSubscription!!.add(
                retrofitService!!.questionList(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onNext(data: ResponseBody) {

                                val strData = data.string()
                                CommonTools.parsingReturnData(strData, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {

                                        // The same response string that passed parsingReturnData
                                        // is parsed again here into the bean.
                                        val model = Gson().fromJson(strData, QuestionListM::class.java)
                                        val list = model.rows
                                        // Only mDataList is cleared; fragments and titles are
                                        // appended to. They stay aligned with mDataList as long as
                                        // this and the resume path in getTikuByUser fill them only
                                        // once per instance.
                                        mDataList.clear()
                                        mDataList.addAll(list)

                                        for (i in mDataList) {
                                            titles.add("")
                                            fragments.add(AnswerFragment().bind(i,type=="1"))
                                        }
                                        // With a single question tvNext keeps its layout
                                        // visibility, because onPageSelected does not run for the
                                        // initial page.
                                        if (mDataList.size > 1) {
                                            tvNext.visibility = View.VISIBLE
                                        }

                                        viewPager.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titles)
                                        // A limit equal to the question count keeps every page's
                                        // fragment alive, so pages keep their state while the user
                                        // moves around.
                                        viewPager.offscreenPageLimit = mDataList.size
                                        // A bank without questions has no header to show.
                                        if (mDataList.isEmpty()) return
                                        //题目类型
                                        tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
                                        //第多少题
                                        tvAnswerNumber.text = (viewPager.currentItem + 1).toString()
                                        // 总共多少题
                                        tvQuesionNumber.text = "/" + mDataList.size
                                        if (mDataList[viewPager.currentItem].colStutas == "0") {
                                            tvCollect.text = "收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang),
                                                    null,
                                                    null
                                            )
                                        } else {
                                            tvCollect.text = "已收藏"
                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                    null,
                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                                                    null,
                                                    null
                                            )
                                        }
                                    }
                                })
                            }

                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }
                        })
        )
    }


    // endregion

    // region 答题
    // 0是正常结束 1是中途退出或者放弃
    fun answerQuestion(ykAnswerRecords: ArrayList<QuestionListM.DataBean.Records>, intentType: Int,time: String = "0", status: String = "0") {
        // intentType picks what follows a successful final submission: 0 opens
        // AnswerResultActivity, 1 just finishes. "number" stores the current page index, which
        // getTikuByUser later restores as model.number. Example: onAnswerEvent on page 3 in type
        // "0" sends a one-record list with time "0", status "0" and number 3.
        val map = HashMap<String, Any>()


        map["userId"] = Constans.userId
        map["tKId"] = bankId
        map["time"] = time
        map["number"] = viewPager.currentItem
        map["status"] = status

        // The records are put into the map as a Gson JsonElement tree, not as the bean list
        // itself.
        val jsonElement = Gson().toJsonTree(ykAnswerRecords)
        map["ykAnswerRecords"] = jsonElement

        // A time of "0" marks a per-question save: no progress dialog is shown, and a successful
        // reply is ignored below. Any other value is a final submission.
        if (time != "0"){
            isFront = true
            showProgressDialog()
        }
        mCompositeSubscription!!.add(
                retrofitService!!.answerQuestion(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onNext(data: ResponseBody) {

                                val strData = data.string()
                                CommonTools.parsingReturnData(strData, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        // Sets isFinish before navigating, so tvJiaoJuan ignores
                                        // further clicks. The score bean and the full question
                                        // list go to the result screen.
                                        if (time != "0") { //交卷或者是答完了
                                            isFinish = true
                                            var model = Gson().fromJson(strData, AnswerResultM::class.java)
                                            if (intentType == 0) {
                                                startActivityForResult(Intent(this@AnswerActivity, AnswerResultActivity::class.java).putExtra("bean", model.ykScore as Serializable).putExtra("list", mDataList as Serializable)) {
                                                    // When the result screen returns "congxin", the same
                                                    // bank is reopened with the same title and type in a
                                                    // new instance, and this one closes. The new
                                                    // onCreate resets both companion flags.
                                                    if (it != null) {
                                                        val congxin = it.getStringExtra("congxin") ?: ""
                                                        if (congxin == "congxin") {
                                                            isAns = true

                                                            val title = intent.getStringExtra(POSOTION_title) ?: ""
                                                            openMain(this@AnswerActivity, bankId, title,type)
                                                            finish()
                                                        }
                                                    }
                                                }

                                            } else {
                                                // intentType 1 comes from tipAnswerQuestion, so
                                                // after saving the activity simply closes without a
                                                // result screen.
                                                finish()
                                            }
                                        }
                                    }
                                })
                            }

                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }
                        })
        )
    }

    /**
     * Asks the server for this user's saved progress on the bank. On parse success a dialog offers
     * to resume. Confirming rebuilds the pages from the saved data; cancelling, or a parse error,
     * falls back to questionList. The progress dialog is closed by onCompleted or onError.
     */
    private fun getTikuByUser() {
        val map = HashMap<String, Any>()
        map["tkId"] = bankId
        map["userId"] = Constans.userId
        isFront = true
        showProgressDialog()
        mCompositeSubscription!!.add(
                retrofitService!!.getTikuByUser(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onNext(data: ResponseBody) {

                                val strData = data.string()
                                CommonTools.parsingReturnDataTwo(strData, object : CommonTools.OnParsingReturnListenerTwo {
                                    override fun onParsingSuccess() {
                                        MyBaseDialog(this@AnswerActivity)
                                                .setMessageText("是否跳转至未做的题目?")
                                                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                                    override fun onClick() {
                                                        // Resume reads the questions from data, whereas
                                                        // questionList reads rows; model.number is the page
                                                        // index saved earlier.
                                                        val model = Gson().fromJson(strData, QuestionListM::class.java)
                                                        val list = model.data
                                                        mDataList.clear()
                                                        mDataList.addAll(list)

                                                        for (i in mDataList) {
                                                            titles.add("")
                                                            fragments.add(AnswerFragment().bind(i,type=="1"))

                                                            // A non-empty saved answer is graded locally: it is
                                                            // compared with zhengque after removing "\r", giving
                                                            // "1" on a match and "2" otherwise. Example:
                                                            // zhengque "A\r" and lastData "A" give "1"; lastData
                                                            // "B" gives "2". A record carrying that result and
                                                            // the answer as remarks is attached, so later
                                                            // submissions include it without re-answering. An
                                                            // empty lastData leaves the question as the server
                                                            // sent it.
                                                            val answer = i.lastData
                                                            val zhengque = i.zhengque.toString().replace("\r","")
                                                            if (answer.toString().isNotEmpty()) {
                                                                if (answer == zhengque) {
                                                                    i.answerResult = "1"
                                                                } else {
                                                                    i.answerResult = "2"
                                                                }
                                                                val data = QuestionListM.DataBean.Records()
                                                                data.complete = i.answerResult
                                                                data.remarks = answer.toString()
                                                                data.titleId = i.id.toString()
                                                                i.ykAnswerRecords = data
                                                            }
                                                        }
                                                        if (mDataList.size > 1) {
                                                            tvNext.visibility = View.VISIBLE
                                                        }
                                                        viewPager.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titles)
                                                        viewPager.offscreenPageLimit = mDataList.size
                                                        // 设置当前页 之前做的哪一道题
                                                        viewPager.currentItem = model.number
                                                        //题目类型
                                                        tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
                                                        //第多少题
                                                        tvAnswerNumber.text = (model.number + 1).toString()
                                                        // 总共多少题
                                                        tvQuesionNumber.text = "/" + mDataList.size
                                                        if (mDataList[viewPager.currentItem].colStutas == "0") {
                                                            tvCollect.text = "收藏"
                                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                                    null,
                                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang),
                                                                    null,
                                                                    null
                                                            )
                                                        } else {
                                                            tvCollect.text = "已收藏"
                                                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                                                                    null,
                                                                    resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                                                                    null,
                                                                    null
                                                            )
                                                        }
                                                    }
                                                }).setOnDialogCancelClickListener(object : MyBaseDialog.OnDialogCancelClickListener {
                                                    override fun onClick() {
                                                        questionList()
                                                    }
                                                }).show()
                                    }

                                    override fun onParsingError() {
                                        questionList()
                                    }
                                })

                            }

                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }
                        })
        )
    }


    /**
     * Leave flow, used by back and the title back button. The record list is built as for submit,
     * with placeholders for unanswered questions. If all are answered it saves at once; otherwise
     * it asks "give up?" first. Both paths stop the clock and call answerQuestion with intentType
     * 1 and status "0", so a successful save just finishes, and a failed one leaves the screen
     * open with the clock stopped.
     */
    private fun tipAnswerQuestion() {
        var isOver = true
        // 答案实体集合
        val list = ArrayList<QuestionListM.DataBean.Records>()

        for (b in mDataList) {
            if (b.answerResult == "0") {
                isOver = false
                val data = QuestionListM.DataBean.Records()
                data.complete = "0"
                data.remarks = ""
                data.titleId = b.id.toString()
                b.ykAnswerRecords = data
            }
            list.add(b.ykAnswerRecords ?: continue)
        }

        if (isOver) {
            timer.cancel()
            answerQuestion(list, 1, time.toString(), "0")
        } else {

            MyBaseDialog(this)
                    .setMessageText("确定放弃答题吗?")
                    .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                        override fun onClick() {
                            timer.cancel()
                            answerQuestion(list, 1, time.toString(), "0")
                        }
                    }).show()
        }
    }
    // endregion

    //region 返回
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed while isAns is false, routing to tipAnswerQuestion. isAns becomes true
        // only through onAnswerResultMessage or the restart path in answerQuestion.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isAns) { //没答完
                tipAnswerQuestion()
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    // endregion

    override fun onDestroy() {
        super.onDestroy()
        // The clock stops with the screen, however the screen is closed.
        timer.cancel()
    }

    // region 接收选择题目之后的回调


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectQuestionMessage(message: SelectQuestionEvent) {
        // Applies a position picked in a question picker and refreshes the header from mDataList
        // at that index. The position must be a valid index into mDataList.
        viewPager.currentItem = message.position
        //题目类型
        tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
        //第多少题
        tvAnswerNumber.text = (viewPager.currentItem + 1).toString()
        // 总共多少题
        tvQuesionNumber.text = "/" + mDataList.size
        if (mDataList[viewPager.currentItem].colStutas == "0") {
            tvCollect.text = "收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.icon_answer_shoucang),
                    null,
                    null
            )
        } else {
            tvCollect.text = "已收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.icon_answer_shoucang_check),
                    null,
                    null
            )
        }

    }
    // endregion

    // region 接收考试完之后的回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerResultMessage(message: AnswerResultEvent) {
        // After the exam result comes back, the submit button is hidden and both flags are set.
        // From then on tvJiaoJuan is ignored and back or the title back button closes the screen
        // directly.
        tvJiaoJuan.visibility = View.GONE
        isFinish = true
        isAns = true
    }
    // endregion

    // region 答完每道题之后的回调

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerEvent(message: AnswerEvent) {

        // The answer is assumed to belong to the page currently shown. It replaces that question's
        // result and record, so answering a question again overwrites its earlier record.
        mDataList[viewPager.currentItem].answerResult =message.answerResult

        val data = QuestionListM.DataBean.Records()
        data.complete = message.answerResult
        data.remarks = message.remark
        data.titleId = mDataList[viewPager.currentItem].id.toString()
        mDataList[viewPager.currentItem].ykAnswerRecords = data
        val list = ArrayList<QuestionListM.DataBean.Records>()
        list.add(data)
        // Type "0" saves each answer right away as a one-record list with time "0", so no dialog
        // appears and the reply only matters on failure. Type "1" keeps answers locally until
        // tvJiaoJuan submits them all.
        if (type == "0"){
            answerQuestion(list, 0, "0")
        }

    }
    // endregion
}
