/*
 * Lets the logged-in user change their password by SMS verification for Constans.userPhone.
 * Tapping tvCode requests a code, and a successful reply stores the response's msg in codeMsg and
 * starts a RegisterMessageCodeTimeUtil on tvCode. Tapping tvCommit validates the two password
 * fields and requires codeMsg to be non-empty, so a code must have been requested successfully on
 * this screen. It then sends the phone, the new password and the typed code through passwordBack,
 * which toasts and finishes on success. Both requests run on the IO scheduler and deliver to the
 * main thread, and onDestroy cancels the timer if one was created.
 */
package com.elmelin.advert.activity.user

import android.os.Bundle

import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.BaseM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.RegisterMessageCodeTimeUtil
import com.elmelin.advert.view.AsteriskPasswordTransformationMethod
import com.elmelin.advert.view.clickDelay

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_change_pass.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChangePassActivity : BaseActivity() {

    /**
     * Stays null until the first successful code request; each later success replaces the
     * reference, and onDestroy cancels only the instance held last.
     */
    var timeUtil : RegisterMessageCodeTimeUtil ?= null
    /**
     * Holds the msg text of the last successful send-code reply; it is only checked for emptiness
     * and never compared with the typed code, so it works as a "code requested" flag.
     */
    var codeMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass)
        iv_back_title.clickDelay {
            this.finish()
        }
        tv_title_title.text = "修改密码"

        //获取验证码
        tvCode.clickDelay {
            sendMessage(Constans.userPhone)
        }

        // Checks run in a fixed order and the first failure toasts and returns; for example, "abc"
        // and "abd" show the mismatch toast even if no code was requested yet.
        tvCommit.clickDelay {
            val pass = etPass.text.toString()
            if (pass.isEmpty()){
                CommonTools.toastShort("请输入密码！")
                return@clickDelay
            }

            val pass2 = etPassTwo.text.toString()
            if (pass2.isEmpty()){
                CommonTools.toastShort("请再次输入密码！")
                return@clickDelay
            }

            if (pass != pass2){
                CommonTools.toastShort("两次输入密码不一致！")
                return@clickDelay
            }

            if (codeMsg.isEmpty()){
                CommonTools.toastShort("请先获取验证码！")
                return@clickDelay
            }

            val code = etCode.text.toString()
            if (code.isEmpty()){
                CommonTools.toastShort("请输入验证码！")
                return@clickDelay
            }

            // The server compares the code it sent by SMS.
            passwordBack(Constans.userPhone,pass,code)

        }

        etPass.transformationMethod = AsteriskPasswordTransformationMethod()
        etPassTwo.transformationMethod = AsteriskPasswordTransformationMethod()
    }


    private fun sendMessage(phone: String){
        val map = HashMap<String,Any>()
        map["phone"] = phone
        mCompositeSubscription!!.add(retrofitService!!.sendMessage(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // The body is read into str once because an OkHttp ResponseBody can be
                    // consumed only once, while str is needed both for parsingReturnData and for
                    // Gson.
                    val str = data.string()
                    CommonTools.parsingReturnData(str,object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            val msg = Gson().fromJson<BaseM>(str, BaseM::class.java)
                            codeMsg = msg.msg.toString()

                            // Each successful request builds a new instance bound to tvCode,
                            // passing the same color resource for both color arguments.
                            timeUtil = RegisterMessageCodeTimeUtil(
                                60000,
                                1000,
                                tvCode, resources.getColor(R.color.color_4B80F9),
                                resources.getColor(R.color.color_4B80F9)
                            )

                            timeUtil!!.start()
                        }

                    })
                }

            }))
    }

    //修改密码
    private fun passwordBack(phone: String,password: String,code: String){
        // The password goes in the map as typed, next to the phone and code; on success a toast is
        // shown and the activity finishes without setting a result.
        val map = HashMap<String,Any>()
        map["phone"] = phone
        map["password"] = password
        map["code"] = code
        mCompositeSubscription!!.add(retrofitService!!.passwordBack(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    CommonTools.parsingReturnData(data.string(),object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("密码修改成功！")
                            finish()
                        }

                    })
                }

            }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check covers leaving the screen before any code was sent successfully.
        if (timeUtil != null){
            timeUtil!!.cancel()
        }
    }
}
