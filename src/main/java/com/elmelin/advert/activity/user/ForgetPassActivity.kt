/*
 * Drives a phone-verification screen that either resets a password or registers an account,
 * depending on the "register" boolean extra. Tapping the code button sends the phone number to the
 * SMS endpoint. On success it stores the returned msg and starts a 60-second countdown on that
 * button. Tapping commit validates the inputs, then calls register or passwordBack, and a parsed
 * success chains straight into login with the same phone and password. A login success fills the
 * shared Constans user fields, posts LoginSuccessEvent and finishes with RESULT_OK. Every request
 * runs on the io scheduler, delivers on the main thread and is added to mCompositeSubscription.
 */
package com.elmelin.advert.activity.user

import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.BaseM
import com.elmelin.advert.bean.LoginResultM
import com.elmelin.advert.event.LoginSuccessEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.RegisterMessageCodeTimeUtil
import com.elmelin.advert.view.AsteriskPasswordTransformationMethod
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_forget_pass.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ForgetPassActivity : BaseActivity() {
    /**
     * Created only after a code request succeeds and stays null until then, which is why onDestroy
     * uses a safe call.
     */
    private var timeUtil: RegisterMessageCodeTimeUtil? = null
    /**
     * Holds the msg field of the send-code response. It stays empty until a send succeeds, and
     * commit refuses to proceed while it is empty.
     */
    private var codeMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pass)
        setStatusBar(R.color.color_touming, true, true)

        iv_back_title.clickDelay {
            finish()
        }
        // The same extra picks the endpoint in passwordBack, so the title and the request sent
        // always agree.
        tv_title_title.text = if (intent.getBooleanExtra("register", false)) "注册" else "忘记密码"

        tvCode.clickDelay {
            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }

            sendMessage(phone)
        }


        // Checks run in a fixed order and stop at the first failure with a toast: phone, code
        // requested, code typed, password, repeat, then equality. For example, "abc" and "abd"
        // pass every emptiness check and reach the mismatch toast.
        tvCommit.clickDelay {
            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }

            if (codeMsg.isEmpty()) {
                CommonTools.toastShort("请先获取验证码！")
                return@clickDelay
            }

            val code = etCode.text.toString()
            if (code.isEmpty()) {
                CommonTools.toastShort("请输入验证码！")
                return@clickDelay
            }

            val password = etPass.text.toString()
            if (password.isEmpty()) {
                CommonTools.toastShort("请输入密码！")
                return@clickDelay
            }

            val passwordTwo = etPassTwo.text.toString()
            if (passwordTwo.isEmpty()) {
                CommonTools.toastShort("请再次输入密码！")
                return@clickDelay
            }

            if (password != passwordTwo) {
                CommonTools.toastShort("两次输入密码不一致！")
                return@clickDelay
            }

            passwordBack(phone,password,code)

        }

        etPass.transformationMethod = AsteriskPasswordTransformationMethod()
        etPassTwo.transformationMethod = AsteriskPasswordTransformationMethod()
    }


    private fun sendMessage(phone: String) {
        val hashMap = HashMap<String, Any>()
        hashMap["phone"] = phone

        // The observer cancels the progress dialog on both completion and error, so either outcome
        // clears it.
        mCompositeSubscription!!.add(
            retrofitService!!.sendMessage(hashMap)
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

                    override fun onNext(responseBody: ResponseBody) {
                        // string() consumes the body, so it is read once and the same text feeds
                        // both parsingReturnData and Gson.
                        val dataString = responseBody.string()

                        CommonTools.parsingReturnData(dataString, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val registerBean = Gson().fromJson<BaseM>(dataString, BaseM::class.java)

                                // Only success responses reach this point, so a failed send leaves
                                // codeMsg empty and commit stays blocked.
                                codeMsg = registerBean.msg.toString()

                                // Runs 60000 ms with 1000 ms ticks, giving about 60 updates on
                                // tvCode, and both colour arguments use the same resource.
                                timeUtil =
                                    RegisterMessageCodeTimeUtil(60000, 1000, tvCode, resources.getColor(R.color.color_4B80F9), resources.getColor(R.color.color_4B80F9))
                                timeUtil!!.start()

                            }

                        })


                    }
                })
        )
    }


    /**
     * Register and password reset send the same three fields, so one map serves both endpoints.
     */
    private fun passwordBack(phone: String,password:String,code: String) {
        val hashMap = HashMap<String, Any>()
        hashMap["phone"] = phone
        hashMap["password"] = password
        hashMap["code"] = code

        mCompositeSubscription!!.add(
            (if (intent.getBooleanExtra("register", false)) retrofitService!!.register(hashMap) else retrofitService!!.passwordBack(hashMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val dataString = responseBody.string()

                        CommonTools.parsingReturnData(dataString, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Reuses the credentials just submitted, so the user is signed in
                                // without retyping them.
                                login(phone,password)

                            }

                        })


                    }
                })
        )
    }


    fun login(phone: String, password: String) {
        val hashMap = HashMap<String, Any>()
        hashMap["phone"] = phone
        hashMap["password"] = password

        mCompositeSubscription!!.add(
            retrofitService!!.login(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    // Failures are only printed to the stack trace, and the screen stays open for
                    // another attempt.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val dataString = responseBody.string()

                        CommonTools.parsingReturnData(dataString, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val loginResultM = Gson().fromJson<LoginResultM>(dataString, LoginResultM::class.java)

                                // toString on a null-safe chain yields "null" when data or a field
                                // is missing. Only userName falls back to a default value.
                                Constans.userId = loginResultM.data?.id.toString()
                                Constans.userName = loginResultM.data?.userName ?: "未命名"
                                Constans.userPhoto = loginResultM.data?.userPhoto.toString()
                                Constans.zhengquelv = loginResultM.data?.zhengquelv.toString()
                                Constans.userPhone = loginResultM.data?.phone.toString()
                                // The event reaches other subscribers, and setResult lets a caller
                                // using startActivityForResult see RESULT_OK before finish.
                                EventBus.getDefault().post(LoginSuccessEvent())

                                setResult(RESULT_OK, Intent())
                                finish()
                            }

                        })

                    }
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer ticks against tvCode after the activity is
        // destroyed.
        timeUtil?.cancel()
    }
}
