/*
 * Lists the user's question banks and lets them redeem an activation code to add a bank. On create
 * it wires the back and submit buttons, attaches an adapter backed by mDataList, then loads the
 * list. Submitting a non-empty code hides the keyboard and posts it; on success it clears the
 * field and reloads the list. Each reload replaces the contents of mDataList and notifies the
 * adapter. Tapping a row returns that bank as the activity result and closes the screen.
 */
package com.elmelin.advert.activity.user

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.MyBankListM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_my_question_bank.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MyQuestionBankActivity:BaseActivity() {
    /**
     * Shared backing list: the adapter holds this same instance, so it is changed in place and
     * never reassigned.
     */
    private val mDataList=ArrayList<MyBankListM.DataBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_question_bank)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text="我的题库"

        tvCommit.clickDelay {
            val code = etCode.text.toString()
            // An empty code stops here with a toast, and no request is sent.
            if (code.isEmpty()){
                CommonTools.toastShort("请输入激活码")
                return@clickDelay
            }
            if (KeyboardUtils.isSoftInputVisible(this@MyQuestionBankActivity)) {
                KeyboardUtils.hideSoftInput(this@MyQuestionBankActivity)
            }
            activateBank(code)


        }
        // The adapter is attached before myBankList runs, so the later notifyDataSetChanged
        // reaches it.
        val mAdapter=MyAdapter(mDataList)
        recyclerView.adapter=mAdapter

        myBankList()
    }

    private fun activateBank(code:String) {
        val map=HashMap<String,Any>()
        map["userId"]=Constans.userId
        map["code"]=code
        showProgressDialog()
        // The request runs on the io scheduler and delivers callbacks on the main thread, so the
        // views can be touched in onNext. The progress dialog is dismissed in onCompleted or
        // onError.
        mCompositeSubscription!!.add(retrofitService!!.activateBank(map).subscribeOn(Schedulers.io())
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
                    // The body text is read once here and reused by the parsing callback.
                    val responseData = data.string()
                    CommonTools.parsingReturnData(responseData, object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("激活成功！")
                            etCode.setText("")
                            // Reloads the list so the newly activated bank shows up.
                            myBankList()
                        }
                    })
                }

            }))
    }

    fun myBankList(){
        val map=HashMap<String,Any>()
        map["userId"]=Constans.userId
        showProgressDialog()
        mCompositeSubscription!!.add(retrofitService!!.myBankList(map).subscribeOn(Schedulers.io())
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
                    val responseData = data.string()
                    CommonTools.parsingReturnData(responseData, object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            // The same response text is parsed again into MyBankListM, and its
                            // rows are taken.
                            val mData=Gson().fromJson(responseData, MyBankListM::class.java).rows
                            // Clearing before addAll replaces the list rather than appending to
                            // it, so repeated reloads don't duplicate rows.
                            mDataList.clear()
                            mDataList.addAll(mData)
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    })
                }

            }))
    }

    inner class MyAdapter(data:MutableList<MyBankListM.DataBean>):BaseQuickAdapter<MyBankListM.DataBean,BaseViewHolder>(R.layout.item_question_bank,data){
        override fun convert(helper: BaseViewHolder, item: MyBankListM.DataBean) {
            val tvName = helper.getView<TextView>(R.id.tvName)
             // For example, a pName of "A" and a tName of "B" display as "A《B》".
             tvName.text="${item.pName}《${item.tName}》"
            // Hand the chosen bank back to the caller
            tvName.clickDelay{
                // The "name" extra carries the same label text that the row shows, and the "id"
                // extra carries tId.
                setResult(RESULT_OK, Intent().putExtra("id",item.tId).putExtra("name","${item.pName}《${item.tName}》") )
                finish()
            }

        }

    }
}
