package com.elmelin.advert.activity.question

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.SearchListM
import com.elmelin.advert.dialog.SelectAnswerTypeDialog
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_question_list.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Question banks of one kind (the home navigation item) for the chosen subject; a row opens
 * AnswerActivity as the search results do.
 */
class QuestionListActivity : BaseActivity() {

    companion object {
        val POSOTION_navId = "position_navId"
        val POSOTION_navName = "position_navName"
        val POSOTION_typeId = "position_typeId"

        fun openMain(context: Context, navId: String, navName: String, typeId: String) {
            val intent = Intent(context, QuestionListActivity::class.java)
            intent.putExtra(POSOTION_navId, navId)
            intent.putExtra(POSOTION_navName, navName)
            intent.putExtra(POSOTION_typeId, typeId)
            context.startActivity(intent)
        }
    }

    val mDataList = arrayListOf<SearchListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_list)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = intent.getStringExtra(POSOTION_navName)

        recyclerView.adapter = MyAdapter(mDataList)

        questionBankList()
    }

    fun questionBankList() {
        val map = hashMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["typeId"] = intent.getStringExtra(POSOTION_typeId) ?: ""
        map["navId"] = intent.getStringExtra(POSOTION_navId) ?: ""

        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.questionBankList(map)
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
                        val json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val searchListM = Gson().fromJson(json, SearchListM::class.java)
                                mDataList.clear()
                                mDataList.addAll(searchListM.rows)
                                recyclerView.adapter?.notifyDataSetChanged()
                            }
                        })
                    }

                })
        )
    }

    inner class MyAdapter(data: List<SearchListM.DataBean>)
        : BaseQuickAdapter<SearchListM.DataBean, BaseViewHolder>(R.layout.item_search, data) {
        override fun convert(helper: BaseViewHolder, item: SearchListM.DataBean) {
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvNum, "试题数量：${item.zong}")

            helper.getView<TextView>(R.id.tvCommit).clickDelay {
                // Chapter practice starts at once; any other kind asks for practice or exam.
                if (item.type == "章节练习") {
                    AnswerActivity.openMain(this@QuestionListActivity, item.id.toString(), item.type.toString(), "0")
                } else {
                    SelectAnswerTypeDialog(this@QuestionListActivity)
                        .setOnDialogClickListener(object : SelectAnswerTypeDialog.OnDialogClickListener {
                            override fun onClick(type: String) {
                                AnswerActivity.openMain(this@QuestionListActivity, item.id.toString(), item.type.toString(), type)
                            }
                        })
                        .show()
                }
            }
        }
    }
}
