/*
 * Search screen for question banks: it searches with the text passed in the "search" extra and
 * lists the rows that come back. Each row can open AnswerActivity. A new search can start from the
 * keyboard's search action or from the search button; both clear the field before sending the
 * query. When a search returns no rows, an activation dialog opens. A successful activation runs
 * the same query again.
 */
package com.elmelin.advert.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.SearchListM
import com.elmelin.advert.dialog.JiHuoTiKuDialog
import com.elmelin.advert.dialog.SelectAnswerTypeDialog
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_search_result.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SearchResultActivity: BaseActivity() {

    /**
     * The same list instance is given to MyAdapter, so searchlist changes it in place and then
     * notifies the adapter. Assigning a new list to this field would disconnect it from the
     * adapter.
     */
    val mDataList = arrayListOf<SearchListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        ivBack.clickDelay { finish() }
        etSearch.setText(intent.getStringExtra("search") ?: "")

        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // For an empty query this handler returns true and only shows a toast. Every other
                // path, including a search that was sent, returns false.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    var search = etSearch.text.toString()
                    if(search.isEmpty()){
                        CommonTools.toastShort("请输入搜索内容！")
                        return true
                    }
                    // The field is cleared before the request is sent. The query itself stays in
                    // the local search, which the callbacks later use.
                    etSearch.setText("")
                    searchlist(search)
                }
                return false
            }
        })

        tvSearch.clickDelay {
            var search = etSearch.text.toString()
            if(search.isEmpty()){
                CommonTools.toastShort("请输入搜索内容！")
                return@clickDelay
            }
            etSearch.setText("")
            searchlist(search)
        }

        recyclerView.adapter = MyAdapter(mDataList)

        // This first search has no empty check. Without a "search" extra it sends an empty title.
        searchlist(etSearch.text.toString())
    }

    /**
     * Sends userId and the query as "title". A successful reply replaces the whole list rather
     * than adding to it.
     */
    fun searchlist(search: String){
        var map = hashMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["title"] = search

        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.searchlist(map)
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
                        var json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                // The same JSON string that parsingReturnData received is parsed a
                                // second time into SearchListM, and its rows become the new list
                                // contents.
                                val searchListM = Gson().fromJson(json, SearchListM::class.java)
                                mDataList.clear()
                                mDataList.addAll(searchListM.rows)
                                recyclerView.adapter?.notifyDataSetChanged()

                                // Example: a search for "abc" returns zero rows, so this dialog
                                // opens. The entered code goes to activateBank(code, "abc"), and
                                // on success searchlist("abc") runs again. If that search is still
                                // empty, the dialog opens again.
                                if(mDataList.isEmpty()){
                                    JiHuoTiKuDialog(this@SearchResultActivity)
                                        .setOnDialogClickListener(object : JiHuoTiKuDialog.OnDialogClickListener{
                                            override fun onClick(code: String) {
                                               activateBank(code, search)
                                            }
                                        })
                                        .show()
                                }
                            }
                        })
                    }

                })
        )
    }

    /**
     * The request carries only userId and code. The search argument is kept only so the same query
     * can be run again after activation.
     */
    fun activateBank(code: String, search: String){
        var map = hashMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["code"] = code

        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.activateBank(map)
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
                        var json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("激活成功！")
                                // Searching again reloads the list, so rows unlocked by the new
                                // code can now appear.
                                searchlist(search)
                            }
                        })
                    }

                })
        )
    }


    /**
     * Declared as an inner class so it can use this@SearchResultActivity as the context for
     * dialogs and navigation.
     */
    inner class MyAdapter(data: List<SearchListM.DataBean>)
        : BaseQuickAdapter<SearchListM.DataBean, BaseViewHolder>(R.layout.item_search, data){
        override fun convert(helper: BaseViewHolder, item: SearchListM.DataBean) {
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvNum, "试题数量：${item.zong}")

            helper.getView<TextView>(R.id.tvCommit).clickDelay {
                // Items of type "章节练习" open AnswerActivity directly with the mode "0". Every other
                // type first shows SelectAnswerTypeDialog, and the dialog's returned string
                // becomes the mode.
                if (item.type == "章节练习") {
                    AnswerActivity.openMain(this@SearchResultActivity, item.id.toString(), item.type.toString(), "0")
                } else {
                    SelectAnswerTypeDialog(this@SearchResultActivity)
                            .setOnDialogClickListener(object : SelectAnswerTypeDialog.OnDialogClickListener {
                                override fun onClick(type: String) {
                                    AnswerActivity.openMain(this@SearchResultActivity, item.id.toString(), item.type.toString(), type)
                                }
                            })
                            .show()
                }
            }
        }
    }

}
