/*
 * Shows the account-and-security screen, with a back button, a link to ChangePassActivity and a
 * logout action guarded by a confirmation dialog. Confirming the dialog calls logout, which posts
 * the stored user id through retrofitService on the IO scheduler and handles the reply on the main
 * thread. The subscription is added to mCompositeSubscription from BaseActivity. When the reply
 * parses as a success, the activity sets RESULT_OK and finishes, so an activity that started it
 * for a result can react.
 */
package com.elmelin.advert.activity.user

import android.content.Intent
import android.os.Bundle

import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_an_quan.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AnQuanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_an_quan)
        iv_back_title.clickDelay {
            this.finish()
        }
        tv_title_title.text = "账号与安全"

        tvLogout.clickDelay {
            // Nothing is sent until the user confirms; dismissing the dialog any other way leaves
            // the account untouched.
            MyBaseDialog(this)
                .setMessageText("确认要注销当前账号?")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener{
                    override fun onClick() {
                        logout()
                    }

                })
                .show()
        }

        tvChangePass.clickDelay {
            startActivity(Intent(this,ChangePassActivity::class.java))
        }

    }

    fun logout(){
        val map = HashMap<String,Any>()
        map["id"] = Constans.userId
        // The !! assertions require both BaseActivity fields to be non-null by the time the dialog
        // is confirmed.
        mCompositeSubscription!!.add(retrofitService!!.logout(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                // On a network error the trace is printed and the screen stays open with no result
                // set.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    CommonTools.parsingReturnData(data.string(),object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            // An empty Intent with RESULT_OK is the only thing the caller
                            // receives, and it is set only inside onParsingSuccess.
                            setResult(RESULT_OK,Intent())
                            finish()
                        }
                    })
                }

            }))
    }

}
