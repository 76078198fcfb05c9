/*
 * Activation screen for a question bank: the user types a code, and it is posted to
 * retrofitService.activateBank together with Constans.userId and the "tid" intent extra. The reply
 * body is handed to CommonTools.parsingReturnData. Only its success callback shows a toast and
 * closes the screen.
 */
package com.elmelin.advert.activity

import android.os.Bundle
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_ji_huo.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class JiHuoActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ji_huo)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "题库激活"

        // An empty code only shows a toast and returns, so no request is sent and no progress
        // dialog appears.
        tvCommit.clickDelay {
            val code = etCode.text.toString()
            if(code.isEmpty()){
                CommonTools.toastShort("请输入激活码！")
                return@clickDelay
            }
            activateBank(code)
        }
    }

    private fun activateBank(code: String){
        val map = hashMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["code"] = code
        // A missing "tid" extra is sent as an empty string, so every map value is a non-null
        // String.
        map["tId"] = intent.getStringExtra("tid") ?: ""

        // The dialog opened here is closed in onCompleted or onError, whichever ends the stream.
        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.activateBank(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :Observer<ResponseBody>{
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // string() reads the whole body at once, and the same text is passed on to
                        // the parser.
                        var json = data.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("激活成功！")
                                // The screen closes only on a successful parse; otherwise it stays
                                // open and the user can submit another code.
                                finish()
                            }
                        })
                    }

                })
        )
    }

}
