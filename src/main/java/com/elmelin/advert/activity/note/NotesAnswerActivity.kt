/*
 * Shows the questions of one collected item, one per page in a pager, and lets the user step
 * through them, collect or uncollect each one, open feedback or note screens, and submit answers.
 * onCreate reads the serialized bean from the intent, builds one AnswerFragment per question in
 * list order, and opens on the index passed by openMain. The arrow buttons and SelectQuestionEvent
 * move the pager and then refresh the header labels and collect button themselves, while the
 * page-change listener only toggles arrow visibility. Collect, uncollect and answer requests run
 * on the io scheduler with results delivered on the main thread, and each subscription is added to
 * mCompositeSubscription.
 */
package com.elmelin.advert.activity.note

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.activity.question.FanKuiActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.MyCollectListM
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.event.AnswerEvent
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.fragment.AnswerFragment
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.CommonPageAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_answer_collect.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NotesAnswerActivity : BaseActivity() {
    companion object {

        /**
         * Intent extra keys that openMain writes and onCreate reads back.
         */
        val POSOTION_bean = "position_bean"
        val POSOTION_position = "position_position"

        /**
         * Set true once an AnswerResultEvent arrives. As a companion var, it is shared by every
         * instance.
         */
        var isFinish = false
        /**
         * The bean must survive as a Serializable extra, because onCreate reads it with
         * getSerializableExtra and a cast; position is the index of the first page shown.
         */
        fun openMain(context: Context, bean: MyCollectListM.DataBean, position: Int) {
            var intent: Intent = Intent(context, NotesAnswerActivity::class.java)
            intent.putExtra(POSOTION_bean, bean)
            intent.putExtra(POSOTION_position, position)
            context.startActivity(intent)
        }

    }

    /**
     * Assigned once in onCreate; answerQuestion reads its titleId as the tKId sent with every
     * answer.
     */
    private lateinit var mBean: MyCollectListM.DataBean
    private lateinit var viewPagerAdapter: CommonPageAdapter
    /**
     * Filled in the same order as fragments, so an index into this list is also a pager index; the
     * collect calls and onAnswerEvent change its entries in place.
     */
    var mDataList = ArrayList<QuestionListM.DataBean>()
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_collect)
        iv_back_title.clickDelay {
            finish()
        }
        // Clears the flag kept on AnswerActivity's companion, not the isFinish declared in this
        // class.
        AnswerActivity.isFinish = false
        tv_title_title.text = "题目详情"

        // The cast throws if the extra is missing or of another type, so this screen must be
        // opened with that extra set, as openMain does.
        mBean = intent.getSerializableExtra(POSOTION_bean) as MyCollectListM.DataBean
        mDataList.clear()
        mDataList.addAll(mBean.tkTitles)
        for (bean in mDataList) {
            titles.add("")
            // One fragment per question, in list order, so fragments.size always equals
            // mDataList.size.
            fragments.add(AnswerFragment().bind(bean))
        }
        viewPager.setNoScroll(true)
        viewPagerAdapter = CommonPageAdapter(supportFragmentManager, fragments)
        viewPager.adapter = viewPagerAdapter
        // The page-change listener is attached only after this line, so it does not run for the
        // first page. Example: position 2 with five questions shows "3" and "/5".
        viewPager.currentItem = intent.getIntExtra(POSOTION_position, 0)
        tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
        tvAnswerNumber.text = "${viewPager.currentItem + 1}"
        tvQuesionNumber.text = "/" + mDataList.size

        // With a single question tvNext keeps the visibility set in the layout; tvLast has no
        // initial visibility set here either.
        if (mDataList.size > 1) {
            tvNext.visibility = View.VISIBLE
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            // Both ends are checked on their own, so with one question both arrows end up hidden.
            override fun onPageSelected(position: Int) {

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
            }

        })
        // A colStutas of "0" means not collected and shows the plain icon; any other value shows
        // the checked icon.
        if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
            tvCollect.text = "收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
        } else {
            tvCollect.text = "已收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
        }

        // On the first page this only shows a toast and leaves the pager where it is.
        tvLast.clickDelay {
            if (viewPager.currentItem == 0) {

                CommonTools.toastShort("已经是第一道题！")
                return@clickDelay
            }
            // The labels and collect button are refreshed right after the move, because the
            // page-change listener updates only the arrows.
            viewPager.currentItem = viewPager.currentItem - 1
            tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
            tvAnswerNumber.text = "${viewPager.currentItem + 1}"
            tvQuesionNumber.text = "/" + mDataList.size
            if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
                tvCollect.text = "收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
            } else {
                tvCollect.text = "已收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
            }
        }
        tvNext.clickDelay {
            // Comparing with fragments.size - 1 gives the same last index as mDataList, since both
            // lists are built together.
            if (viewPager.currentItem == fragments.size - 1) {

                CommonTools.toastShort("已经是最后一道题！")
                return@clickDelay
            }
            viewPager.currentItem = viewPager.currentItem + 1
            tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
            tvAnswerNumber.text = "${viewPager.currentItem + 1}"
            tvQuesionNumber.text = "/" + mDataList.size
            if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
                tvCollect.text = "收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
            } else {
                tvCollect.text = "已收藏"
                tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
            }
        }
        tvFeedback.clickDelay {
            // Hands the current question to the feedback screen under the "bean" key; the result
            // callback is empty, so nothing here changes when it returns.
            startActivityForResult(Intent(this, FanKuiActivity::class.java).putExtra("bean", mDataList[viewPager.currentItem])) {
            }
        }
        tvMakeNote.clickDelay {
            startActivityForResult(Intent(this, MarkNoteActivity::class.java).putExtra("bean", mDataList[viewPager.currentItem])) {
            }
        }
        // Sends an add request when the current question is not collected and a delete request
        // otherwise, passing the numeric id as a string.
        tvCollect.clickDelay {
            if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
                addCollection("${mDataList[viewPager.currentItem].id}")
            } else {
                delectCollection("${mDataList[viewPager.currentItem].id}")
            }
        }

    }

    /**
     * Posts userId and titleId; cancelProgressDialog runs on completion and on error alike.
     */
    private fun addCollection(titleId: String) {
        val map = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("titleId", titleId)
        // mCompositeSubscription and retrofitService are force-unwrapped and throw if null. The
        // request runs on the io scheduler and callbacks come back on the main thread, so onNext
        // can update views.
        mCompositeSubscription!!.add(retrofitService!!.addCollection(map).subscribeOn(Schedulers.io())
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
                        // The body is read once as a string; the collect state and button change
                        // only inside onParsingSuccess.
                        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {

                                // The success callback writes to the question tapped, found by
                                // the id captured in titleId, even if another page is current
                                // when the response arrives. The check below then shows the
                                // current page's state.
                                mDataList.find { "${it.id}" == titleId }?.colStutas = "1"
                                // The button is redrawn from whichever page is current, which may
                                // differ from the question that was just updated.
                                if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
                                    tvCollect.text = "收藏"
                                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
                                } else {
                                    tvCollect.text = "已收藏"
                                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
                                }
                            }
                        })
                    }
                }))
    }

    /**
     * Mirror of addCollection: same parameters and threading, but on success it sets colStutas
     * back to "0".
     */
    private fun delectCollection(titleId: String) {

        val map = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("titleId", titleId)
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
                        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {

                                // As in addCollection, this marks the question tapped, not the
                                // page that is current when the reply lands.
                                mDataList.find { "${it.id}" == titleId }?.colStutas = "0"
                                if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
                                    tvCollect.text = "收藏"
                                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
                                } else {
                                    tvCollect.text = "已收藏"
                                    tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
                                }
                            }
                        })
                    }
                }))
    }

    /**
     * Sends the given answer records for mBean's titleId; time defaults to "0" and the success
     * handler is empty, so the screen does not change after a reply.
     */
    private fun answerQuestion(ykAnswerRecords: ArrayList<QuestionListM.DataBean.Records>, time: String = "0") {
        val map = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("tKId", "${mBean.titleId}")
        map.put("time", time)
        // Gson turns the list into a JsonElement, so the records go into the map as nested JSON
        // rather than as a string.
        val element = Gson().toJsonTree(ykAnswerRecords)
        map.put("ykAnswerRecords", element)
        mCompositeSubscription!!.add(retrofitService!!.answerQuestion(map)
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
                        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                            }
                        })
                    }
                }))
    }

    /**
     * Moves the pager to the position carried by the event and refreshes the labels and collect
     * button the same way the arrow buttons do; arrow visibility is left to the page-change
     * listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectQuestionMessage(message: SelectQuestionEvent) {
        viewPager.currentItem = message.position
        tvAnswerType.text = mDataList[viewPager.currentItem].titleTypeName
        tvAnswerNumber.text = "${viewPager.currentItem + 1}"
        tvQuesionNumber.text = "/" + mDataList.size
        if (mDataList[viewPager.currentItem].colStutas.equals("0")) {
            tvCollect.text = "收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
        } else {
            tvCollect.text = "已收藏"
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)
        }
    }

    /**
     * Hides tvJiaoJuan and sets the shared isFinish flag for every instance of this class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerResultMessage(message: AnswerResultEvent) {
        tvJiaoJuan.visibility = View.GONE
        isFinish = true
    }

    /**
     * The answer is stored against the question on the current page, not one named by the event.
     * Example: if the current question has id 57, the record's titleId is "57", and a one-element
     * list is sent through answerQuestion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerEvent(message: AnswerEvent) {
        mDataList[viewPager.currentItem].answerResult = message.answerResult
        var records = QuestionListM.DataBean.Records()
        records.complete = message.answerResult
        records.remarks = message.remark
        records.titleId = "${mDataList[viewPager.currentItem].id}"

        // The same Records object is kept on the question and sent to the server, so the stored
        // answer matches what was submitted.
        mDataList[viewPager.currentItem].ykAnswerRecords = records

        val list = ArrayList<QuestionListM.DataBean.Records>()
        list.add(records)
        answerQuestion(list)

    }


}
