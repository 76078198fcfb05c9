/*
 * Shows a set of collected questions one per page in a ViewPager, where each page is an
 * AnswerFragment bound to one question read from the bean passed in the intent. After every page
 * change, the header (question type, "n/total", collect button) is rebuilt from mDataList at the
 * pager's current item. The collect button calls addCollection or delectCollection. A successful
 * removal deletes that question from mDataList, titles, fragments and the adapter at one shared
 * index, and the screen closes once none are left. EventBus events jump to a page
 * (SelectQuestionEvent), submit an answer (AnswerEvent, then answerQuestion) and hide the submit
 * control (AnswerResultEvent).
 */
package com.elmelin.advert.activity.collect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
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
import com.elmelin.advert.event.AnswerEvent
import com.elmelin.advert.event.AnswerResultEvent
import com.elmelin.advert.event.CancleCollectEvent
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.fragment.AnswerFragment
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.CommonPageAdapter
import com.elmelin.advert.view.NoScrollViewPager
import com.elmelin.advert.view.clickDelay
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Reads its data only from the extras that openMain writes, so it should be started through
 * openMain.
 */
class CollectAnswerActivity :BaseActivity() {
    /**
     * Kept parallel to fragments and titles: index i in each list refers to the same question and
     * the same pager page. delectCollection removes the same index from all three, which keeps
     * them aligned.
     */
    var mDataList:ArrayList<QuestionListM.DataBean> = ArrayList<QuestionListM.DataBean>()
    companion object {
        // The bean goes in as a Serializable extra and comes back out with getSerializableExtra in
        // onCreate. The position becomes the first page shown.
        fun openMain(context: Context, bean: MyCollectListM.DataBean, position:Int){
            context.startActivity(Intent(context, CollectAnswerActivity::class.java).putExtra(POSOTION_bean,bean)
                .putExtra(POSOTION_position,position))
        }
        // isFinish is shared by the companion object and lives across instances. It is set to
        // true when an AnswerResultEvent arrives.
        var isFinish:Boolean=false
        // Extra keys shared by openMain (writer) and onCreate (reader); changing one without the
        // other breaks the hand-off.
        val POSOTION_bean="position_bean"
        val POSOTION_position="position_position"
    }
    /**
     * Assigned in onCreate before any listener can fire; answerQuestion reads its titleId as the
     * paper id sent to the server.
     */
    private lateinit var mBean: MyCollectListM.DataBean


    /**
     * Built once in onCreate over the fragments list; delectCollection calls its delPage to drop a
     * page.
     */
    lateinit var viewPagerAdapter: CommonPageAdapter
    val fragments: ArrayList<Fragment>  = ArrayList()
    /**
     * Holds one empty string per question and is only kept the same length as mDataList.
     */
    val titles: ArrayList<String>  = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_collect)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay { finish() }
        // This resets the isFinish flag on AnswerActivity; the companion isFinish of this class is
        // the one onAnswerResultMessage sets.
        AnswerActivity.isFinish=false
        findViewById<TextView>(R.id.tv_title_title).setText("题目详情")
        // If the extra is absent this cast throws, because null cannot be cast to the non-null
        // bean type.
        mBean = intent.getSerializableExtra(POSOTION_bean) as MyCollectListM.DataBean

        mDataList.clear()
        mDataList.addAll(mBean.tkTitles)

        // One fragment per question in list order, so pager page k shows mDataList[k].
        mDataList.forEach {
            titles.add("")
            fragments.add(AnswerFragment().bind(it))
        }
        viewPagerAdapter = CommonPageAdapter(supportFragmentManager, fragments)
        var viewPager = findViewById<NoScrollViewPager>(R.id.viewPager)
        viewPager.setAdapter(viewPagerAdapter)

        // Uses 0 when no position extra was given.
        findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(intent.getIntExtra(POSOTION_position,0))

        // mDataList.get needs at least one question here; an empty tkTitles list makes this get
        // throw.
        findViewById<TextView>(R.id.tvAnswerType).text = mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
        // The page index is zero-based, so page 2 of 5 shows "3" beside "/5".
        findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
        findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  mDataList.size
        // A colStutas of "0" means not collected and gets the plain icon; any other value shows
        // the checked icon.
        if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
            findViewById<TextView>(R.id.tvCollect).text = "收藏"
            findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
        } else {
            findViewById<TextView>(R.id.tvCollect).text = "已收藏"
            findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

        }

        // Only tvNext's visibility is set at start; tvLast keeps its layout visibility until the
        // first onPageSelected call.
        if (mDataList.size > 1) {
            findViewById<TextView>(R.id.tvNext).visibility = View.VISIBLE
        }

        findViewById<NoScrollViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Updates the arrows and header for every page change, whether it comes from a button
            // or an event. With 5 questions, position 0 hides tvLast and position 4 hides tvNext.
            // The collect button is not refreshed here; each caller of setCurrentItem does that
            // itself.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<TextView>(R.id.tvLast).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.tvLast).visibility = View.VISIBLE
                }
                if (position == mDataList.size - 1) {
                    findViewById<TextView>(R.id.tvNext).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.tvNext).visibility = View.VISIBLE
                }


                findViewById<TextView>(R.id.tvAnswerType).text = mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
                findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
                findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  mDataList.size
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Going back is refused on the first page with a toast. Otherwise the pager steps back one
        // page and the header and collect state are recomputed for the new current item.
        findViewById<TextView>(R.id.tvLast).clickDelay {
            if (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() == 0) {
                CommonTools.toastShort("已经是第一道题！")
                return@clickDelay
            }
            findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() - 1)
            findViewById<TextView>(R.id.tvAnswerType).text = mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
            findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
            findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  mDataList.size
            if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                findViewById<TextView>(R.id.tvCollect).text = "收藏"
                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
            } else {
                findViewById<TextView>(R.id.tvCollect).text = "已收藏"
                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

            }

        }
        findViewById<TextView>(R.id.tvNext).clickDelay {
            // fragments.size equals mDataList.size, so this is the last page.
            if (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() == this.fragments.size - 1) {
                CommonTools.toastShort("已经是最后一道题！")
                return@clickDelay
            }
            findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1)
            findViewById<TextView>(R.id.tvAnswerType).text = mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
            findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
            findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  mDataList.size
            if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                findViewById<TextView>(R.id.tvCollect).text = "收藏"
                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
            } else {
                findViewById<TextView>(R.id.tvCollect).text = "已收藏"
                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

            }
        }
        findViewById<TextView>(R.id.tvFeedback).clickDelay {
            // Sends the current question to the feedback screen; the result callback ignores the
            // returned data.
            startActivityForResult(Intent(this, FanKuiActivity::class.java)
                .putExtra("bean",mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()))){ data ->  }
        }
        // Same hand-off as feedback, but to MarkNoteActivity, and any result is ignored as well.
        findViewById<TextView>(R.id.tvMakeNote).clickDelay {
            startActivityForResult(Intent(this, MarkNoteActivity::class.java)
                .putExtra("bean",mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()))){ data ->  }
        }

        // The current question's colStutas picks the request: "0" adds a collection, anything else
        // removes it. The question id goes to the server as a string.
        findViewById<TextView>(R.id.tvCollect).clickDelay {
            if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                addCollection(mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).id.toString())
            } else {
                delectCollection(mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).id.toString())
            }
        }

    }

    /**
     * Sends userId and titleId on an IO thread and handles the reply on the main thread. The local
     * status only changes when parsingReturnData reports success.
     */
    private fun addCollection(titleId: String) {
        var map: HashMap<String, Any> = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("titleId", titleId)
        mCompositeSubscription!!.add(retrofitService!!.addCollection(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object:Observer<ResponseBody>{
                override fun onCompleted() {
                    // Called on both completion and error, so the progress dialog is closed either
                    // way.
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // A ResponseBody can be read only once, so the text is kept in result for
                    // parsing.
                    var result = data.string()
                    CommonTools.parsingReturnData(result,object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {

                            // As in the removal path, the item changed is the question tapped,
                            // found by its id, even when another page is current by now.
                            mDataList.find { it.id.toString() == titleId }?.colStutas= "1"
                            // The button is redrawn for whichever page is current now, which may
                            // differ from the question just updated.
                            if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                                findViewById<TextView>(R.id.tvCollect).text = "收藏"
                                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
                            } else {
                                findViewById<TextView>(R.id.tvCollect).text = "已收藏"
                                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

                            }
                        }
                    })
                }
            }))
    }

    /**
     * Same request shape as addCollection, but on success the question also leaves this screen,
     * because it is no longer in the collection.
     */
    private fun delectCollection(titleId: String) {
        var map: HashMap<String, Any> = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("titleId", titleId)
        mCompositeSubscription!!.add(retrofitService!!.delectCollection(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object:Observer<ResponseBody>{
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var result = data.string()
                    CommonTools.parsingReturnData(result,object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {

                            // The status is flipped only after the server reports success, so a
                            // failed request leaves the button unchanged. It is written to the
                            // question tapped, found by its id, not to the page current when the
                            // response arrives.
                            mDataList.find { it.id.toString() == titleId }?.colStutas= "0"
                            if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                                findViewById<TextView>(R.id.tvCollect).text = "收藏"
                                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
                            } else {
                                findViewById<TextView>(R.id.tvCollect).text = "已收藏"
                                findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

                            }
                            // The index is looked up by id before anything is removed, so it
                            // refers to the question that was just uncollected; it is -1 when an
                            // earlier reply for the same question removed it already.
                            var pos=mDataList.indexOfFirst { it.id.toString() == titleId }
                            // Returning here skips removing the question a second time.
                            if (pos < 0) return
                            // Subscribers get the index before any local list shrinks.
                            EventBus.getDefault().post(CancleCollectEvent(pos))
                            // All four removals use pos, which keeps the three lists and the
                            // adapter pages in step.
                            this@CollectAnswerActivity.mDataList.removeAt(pos)
                            titles.removeAt(pos)
                            fragments.removeAt(pos)
                            viewPagerAdapter.delPage(pos)
                            // Removing the last remaining question closes the screen; the header
                            // code below would otherwise index an empty list.
                            if(this@CollectAnswerActivity.mDataList.size==0){
                                finish()
                            }
                            else{
                                // The pager moves to the page before the removed one. Removing
                                // index 3 of 5 shows index 2, and removing index 0 shows the new
                                // first question.
                                if(pos==0){
                                    findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(0)
                                }
                                else{
                                    findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(pos-1)
                                }
                                // The header is rebuilt from the shrunken list, so a total of 5
                                // becomes "/4".
                                findViewById<TextView>(R.id.tvAnswerType).text = this@CollectAnswerActivity.mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
                                findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
                                findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  this@CollectAnswerActivity.mDataList.size
                                if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
                                    findViewById<TextView>(R.id.tvCollect).text = "收藏"
                                    findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
                                } else {
                                    findViewById<TextView>(R.id.tvCollect).text = "已收藏"
                                    findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

                                }
                            }
                        }
                    })
                }
            }))
    }
    /**
     * Posts one answer set to the server. time defaults to "0", status is always "0", and the
     * success handler does nothing.
     */
    private fun answerQuestion(ykAnswerRecords:ArrayList<QuestionListM.DataBean.Records>,time:String="0") {
        var map: HashMap<String, Any> = HashMap<String, Any>()
        map.put("userId", Constans.userId)
        map.put("tKId", mBean.titleId.toString())
        map.put("time", time)
        // number is the zero-based index of the page current when this runs.
        map.put("number", findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem())
        map.put("status", "0")
        // Gson turns the records into a JSON tree, so they are sent as a nested array rather than
        // a flat string.
        var jsonElement = Gson().toJsonTree(ykAnswerRecords)
        map.put("ykAnswerRecords", jsonElement)
        mCompositeSubscription!!.add(retrofitService!!.answerQuestion(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object:Observer<ResponseBody>{
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var result = data.string()


                    CommonTools.parsingReturnData(result,object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                        }
                    })
                }
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectQuestionMessage(message: SelectQuestionEvent) {
        // Jumps to the page named by the event, then refreshes the header and collect button,
        // which onPageSelected leaves untouched.
        findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(message.position)
        findViewById<TextView>(R.id.tvAnswerType).text = mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).titleTypeName
        findViewById<TextView>(R.id.tvAnswerNumber).text = (findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem() + 1).toString()
        findViewById<TextView>(R.id.tvQuesionNumber).text = "/" +  mDataList.size
        if (mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).colStutas.equals("0")) {
            findViewById<TextView>(R.id.tvCollect).text = "收藏"
            findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang), null, null)
        } else {
            findViewById<TextView>(R.id.tvCollect).text = "已收藏"
            findViewById<TextView>(R.id.tvCollect).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_answer_shoucang_check), null, null)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerResultMessage(message: AnswerResultEvent) {
        // Hides the submit control and sets the companion flag, which is shared by every instance
        // of this activity.
        findViewById<TextView>(R.id.tvJiaoJuan).visibility=View.GONE
        isFinish=true


    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerEvent(message: AnswerEvent) {
        // The answer is applied to the current page's question, so the event is taken to be about
        // the visible page. One record is built, stored on that question and sent to the server as
        // a list of one.
        mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).answerResult = message.answerResult
        var records= QuestionListM.DataBean.Records()
        records.complete=message.answerResult
        records.remarks=message.remark
        records.titleId=  mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).id.toString()
        mDataList.get(findViewById<NoScrollViewPager>(R.id.viewPager).getCurrentItem()).ykAnswerRecords=records
        var ykAnswerRecords=ArrayList<QuestionListM.DataBean.Records>();
        ykAnswerRecords.add(records)
        answerQuestion(ykAnswerRecords)
    }
}
