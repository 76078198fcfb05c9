/*
 * Shows the questions carried by a serialized MyCollectListM.DataBean as a swipeable pager of
 * AnswerFragment pages, opened at a chosen index through openMain. mDataList, fragments and titles
 * run parallel, index for index, and the pager's current item picks the question that every header
 * button acts on. Collect, uncollect and mark-mastered requests go through retrofitService on an
 * IO thread and return to the main thread, where they change mDataList and redraw the header
 * labels. EventBus handlers jump to a page, hide the mastered button on an AnswerResultEvent, and
 * send an answer record for the current question.
 */
package com.elmelin.advert.activity.errorquestion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.activity.note.MarkNoteActivity
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.activity.question.FanKuiActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.MyCollectListM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.event.AnswerEvent
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.event.CancleCollectEvent
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.fragment.AnswerFragment
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.CommonPageAdapter
import com.elmelin.advert.view.clickDelay

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_answer_collect.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ErrorAnswerActivity : BaseActivity() {

    /**
     * Set in onCreate from the intent extra; its tkTitles seed mDataList, and its titleId is sent
     * as tKId with every answer.
     */
    private lateinit var mBean: MyCollectListM.DataBean
    /**
     * Questions in page order; index i matches fragments[i] and titles[i], and delectError removes
     * the same index from all three lists and from the adapter.
     */
    var mDataList = ArrayList<QuestionListM.DataBean>()
    var fragments = ArrayList<Fragment>()
    /**
     * Holds one empty string per page and is trimmed alongside the other lists, so its size always
     * equals theirs.
     */
    var titles = ArrayList<String>()
    /**
     * Built over the same fragments list; delectError calls delPage on it after the lists shrink.
     */
    lateinit var viewPagerAdapter: CommonPageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_collect)
        iv_back_title.clickDelay({
            finish()
        })
        // The answer pages read AnswerActivity.isFinish, a flag shared by every instance; it is
        // reset on each launch.
        AnswerActivity.isFinish = false

        tv_title_title.text = "题目详情"
        tvJiaoJuan.visibility = View.VISIBLE
        tvJiaoJuan.clickDelay({
            // Asks for confirmation first; the id is read when the dialog is confirmed, so it
            // belongs to whichever page is shown at that moment.
            MyBaseDialog(this).setMessageText("确定已经掌握了吗?")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        delectError(mDataList[viewPager.currentItem].id.toString())
                    }
                }).show()
        })
        // A missing or wrongly typed extra makes this cast throw, so the activity must be started
        // through openMain or with the same keys and types.
        mBean =
            intent.getSerializableExtra(POSOTION_bean) as MyCollectListM.DataBean
        mDataList.clear()
        mDataList.addAll(mBean.tkTitles)
        for (itemInfo in mDataList) {
            titles.add("")
            // One page per question, all bound before the adapter is created, so the adapter
            // starts with the full list.
            fragments.add(AnswerFragment().bind(itemInfo))
        }
        viewPagerAdapter =
            CommonPageAdapter(
                supportFragmentManager,
                fragments
            )
        viewPager.adapter = viewPagerAdapter
        // The start index comes from the intent and falls back to 0 when the extra is absent.
        viewPager.currentItem = intent.getIntExtra(
            POSOTION_position,
            0
        )
        // tvNext is shown only when there are two or more questions; tvLast keeps its layout
        // visibility until the first page change.
        if (mDataList.size > 1)
            tvNext.visibility = View.VISIBLE
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // This keeps the arrow buttons, the position labels and the collect label in step
            // with swipes.
            override fun onPageSelected(position: Int) {
                // Example: with 4 questions, page 0 hides tvLast, page 3 hides tvNext, and pages 1
                // and 2 show both. INVISIBLE keeps the buttons' space in the layout.
                if (position == 0) {
                    tvLast.visibility = View.INVISIBLE

                } else {
                    tvLast.visibility = View.VISIBLE
                }
                if (position == mDataList.size - 1) {
                    tvNext.visibility = View.INVISIBLE

                } else {
                    tvNext.visibility = View.VISIBLE
                }

                // viewPager.currentItem already equals position here, so the labels read the newly
                // selected question.
                tvAnswerType.text =
                    mDataList[viewPager.currentItem].titleTypeName
                tvAnswerNumber.text =
                    (viewPager.currentItem + 1).toString()

                // The header reads, for example, 2 and /4 for the second of four questions.
                tvQuesionNumber.text =
                    "/" + mDataList.size
                // colStutas "0" draws the plain collect label and icon; any other value, null
                // included, draws the collected label and checked icon.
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
        // The listener is attached after the start index is set, so it did not fire for the first
        // page; the header is drawn once here instead.
        tvAnswerType.text =
            mDataList[viewPager.currentItem].titleTypeName
        tvAnswerNumber.text =
            (viewPager.currentItem + 1).toString()

        tvQuesionNumber.text =
            "/" + mDataList.size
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
        tvLast.clickDelay({

            // Setting currentItem also triggers onPageSelected above, so these labels are written
            // there as well, with the same values.
            if (viewPager.currentItem == 0) {
                CommonTools.toastShort("已经是第一道题！")
            } else {
                viewPager.currentItem = viewPager.currentItem - 1
                tvAnswerType.text =
                    mDataList[viewPager.currentItem].titleTypeName
                tvAnswerNumber.text =
                    (viewPager.currentItem + 1).toString()

                tvQuesionNumber.text =
                    "/" + mDataList.size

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
        tvNext.clickDelay({

            // Compared against fragments.size, which matches mDataList.size because both lists
            // shrink together.
            if (viewPager.currentItem == fragments.size - 1) {
                CommonTools.toastShort("已经是最后一道题！")
            } else {
                viewPager.currentItem = viewPager.currentItem + 1
                tvAnswerType.text =
                    mDataList[viewPager.currentItem].titleTypeName
                tvAnswerNumber.text =
                    (viewPager.currentItem + 1).toString()

                tvQuesionNumber.text =
                    "/" + mDataList.size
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

        tvFeedback.clickDelay({

            // Opens feedback with the current question serialized under "bean"; the trailing
            // callback is empty, so nothing is refreshed on return.
            startActivityForResult(
                Intent(this, FanKuiActivity::class.java).putExtra(
                    "bean",
                    mDataList[viewPager.currentItem] as Serializable
                )
            )
            {
            }
        })
        tvMakeNote.clickDelay({

            // Same pattern for notes: the current question goes under "bean", and nothing is
            // reloaded afterwards.
            startActivityForResult(
                Intent(this, MarkNoteActivity::class.java).putExtra(
                    "bean",
                    mDataList[viewPager.currentItem] as Serializable
                )
            )
            {
            }
        })
        // The tap toggles on the cached status: "0" sends addCollection, and any other value sends
        // delectCollection.
        tvCollect.clickDelay({
            if (mDataList[viewPager.currentItem].colStutas == "0") {
                addCollection(mDataList[viewPager.currentItem].id.toString())
            } else {
                delectCollection(mDataList[viewPager.currentItem].id.toString())
            }
        })
    }

    /**
     * Adds the question to the collection. The id is read when the tap happens, and the success
     * callback updates that question even if another page is current when the reply arrives.
     */
    private fun addCollection(titleId: String) {

        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["titleId"] = titleId
        // The request runs on Schedulers.io and its callbacks on the main thread, which the view
        // updates in onNext need.
        mCompositeSubscription!!.add(retrofitService!!.addCollection(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {

                override fun onCompleted() {
                    // Both end paths, completed and error, close the progress dialog.
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()

                }

                override fun onNext(data: ResponseBody) {
                    // string() reads the whole body at once; colStutas changes only inside
                    // onParsingSuccess, so a reply that parsingReturnData does not accept leaves
                    // the status and label as they were.
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The status is stored on the tapped question before the label is
                            // redrawn for the current one, so later page changes show it too.
                            mDataList.find { it.id.toString() == titleId }?.colStutas = "1"
                            // Redraws for the current page, which may differ from titleId: if the
                            // user swiped from question A to B before the reply, A is stored as
                            // "1" and the label keeps showing B's status.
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
            })
        )
    }

    /**
     * Mirror of addCollection: on success the tapped question's status becomes "0" and the label
     * is redrawn for the current one.
     */
    private fun delectCollection(titleId: String) {

        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["titleId"] = titleId
        mCompositeSubscription!!.add(retrofitService!!.delectCollection(map).subscribeOn(Schedulers.io())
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
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // find returns null when the question has left the list since the tap,
                            // and the ?. then skips the write.
                            mDataList.find { it.id.toString() == titleId }?.colStutas = "0"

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
            })
        )
    }

    /**
     * Removes a question from the server's error list and, on success, from every local list and
     * from the pager; it is called with the current question's id from the confirm dialog.
     */
    fun delectError(titleId: String) {

        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["titleId"] = titleId
        mCompositeSubscription!!.add(retrofitService!!.delectError(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {

                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The mastered question leaves the list; show the previous one, or close when none remain.
                            // It is found by id, since the page may have changed since the tap; -1
                            // when an earlier reply for it removed it already.
                            var position = mDataList.indexOfFirst { it.id.toString() == titleId }
                            if (position < 0) return
                            // The event carries the index before removal, so a receiver must read
                            // it against the list as it was.
                            EventBus.getDefault().post(CancleCollectEvent(position))
                            // The three lists shrink first and the adapter last, so all four hold
                            // the same number of pages once delPage returns.
                            mDataList.removeAt(position)
                            titles.removeAt(position)
                            fragments.removeAt(position)
                            viewPagerAdapter.delPage(position)
                            // Example: removing index 2 of 5 leaves 4 and shows index 1; removing
                            // index 0 shows the new index 0; removing the only question closes the
                            // activity.
                            if (mDataList.size == 0) {
                                finish()
                            } else {
                                if (position == 0) {
                                    viewPager.setCurrentItem(0)

                                } else {
                                    viewPager.setCurrentItem(position - 1)
                                }
                                // The header is redrawn here so the labels match the page that
                                // moved into place.
                                tvAnswerType.text =
                                    mDataList[viewPager.currentItem].titleTypeName
                                tvAnswerNumber.text =
                                    (viewPager.currentItem + 1).toString()

                                tvQuesionNumber.text =
                                    "/" + mDataList.size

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
                        }
                    })
                }
            })
        )
    }

    /**
     * Holds the launcher, the extra keys it shares with onCreate, and a flag for answer results.
     */
    companion object {
        /**
         * Static flag: it is set true when an AnswerResultEvent arrives.
         */
        var isFinish = false;
        /**
         * Starts the activity with the bean serialized under POSOTION_bean and the start index
         * under POSOTION_position, the keys onCreate reads back.
         */
        fun openMain(
            context: Context,
            bean: MyCollectListM.DataBean,
            position: Int
        ) {
            val intent =
                Intent(
                    context,
                    ErrorAnswerActivity::class.java
                )
            intent.putExtra(
                POSOTION_bean,
                bean as Serializable
            )
            intent.putExtra(
                POSOTION_position,
                position
            )
            context.startActivity(intent)
        }

        /**
         * Both keys are used by openMain to write and by onCreate to read, so changing one needs
         * no other edit.
         */
        val POSOTION_bean = "position_bean"
        val POSOTION_position = "position_position"
    }

    /**
     * Sends answer records with tKId from mBean and a time that defaults to "0"; Gson turns the
     * records into a JSON tree, so the map holds structured data, not a string.
     */
    private fun answerQuestion(ykAnswerRecords: ArrayList<QuestionListM.DataBean.Records>, time: String = "0") {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["tKId"] = mBean.titleId.toString()
        map["time"] = time
        map["ykAnswerRecords"] = Gson().toJsonTree(ykAnswerRecords)
        mCompositeSubscription!!.add(
            retrofitService!!.answerQuestion(map)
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
                        val s = data.string()
                        // The success callback is empty, so no local state changes on reply;
                        // onAnswerEvent has already stored the record in mDataList before the
                        // call.
                        CommonTools.parsingReturnDataThree(s, object :
                            CommonTools.OnParsingReturnListenerThree {
                            override fun onParsingSuccess() {
                            }
                        })
                    }
                })
        )
    }

    /**
     * Jumps to the posted index, which must lie within mDataList; the labels are written here and
     * also by onPageSelected when the page changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectQuestionMessage(message: SelectQuestionEvent) {
        viewPager.currentItem = message.position
        tvAnswerType.text =
            mDataList[viewPager.currentItem].titleTypeName
        tvAnswerNumber.text =
            (viewPager.currentItem + 1).toString()

        tvQuesionNumber.text =
            "/" + mDataList.size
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerResultMessage(message: AnswerResultEvent) {
        // Hides the mastered button and sets this class's isFinish, which is a separate field from
        // AnswerActivity.isFinish, the flag reset in onCreate.
        tvJiaoJuan.visibility = View.GONE
        isFinish = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerEvent(message: AnswerEvent) {
        // Acts on whichever page is current when the event arrives: the result and a new Records
        // are saved on that question, then the same record is sent as a one-item list.
        mDataList[viewPager.currentItem].answerResult = message.answerResult
        var records = QuestionListM.DataBean.Records()
        records.complete = message.answerResult
        records.remarks = message.remark
        // titleId comes from the question's own id, while answerQuestion takes tKId from mBean.
        records.titleId = mDataList[viewPager.currentItem].id.toString()
        mDataList[viewPager.currentItem].ykAnswerRecords = records
        var list = ArrayList<QuestionListM.DataBean.Records>()
        list.add(records)
        answerQuestion(list)
    }

}
