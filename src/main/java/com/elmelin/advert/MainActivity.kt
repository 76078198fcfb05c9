package com.elmelin.advert

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.elmelin.advert.activity.XieYiActivity
import com.elmelin.advert.activity.user.ForgetPassActivity
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.LoginResultM
import com.elmelin.advert.bean.XieYiM
import com.elmelin.advert.dialog.LoginDialog
import com.elmelin.advert.dialog.XieYiDialog
import com.elmelin.advert.event.GoToMainEvent
import com.elmelin.advert.event.KillAppEvent
import com.elmelin.advert.event.LoginEvent
import com.elmelin.advert.event.LoginSuccessEvent
import com.elmelin.advert.fragment.ShouYeFragment
import com.elmelin.advert.fragment.TiKuFragment
import com.elmelin.advert.fragment.WoDeFragment
import com.elmelin.advert.fragment.ZiXunFragment
import com.elmelin.advert.util.ActivityContainer
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.CommonPageAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Main screen: four tabs (home, subjects, news, mine) in a pager that does not swipe. It also
 * shows the privacy agreement on first start and the login dialog whenever a LoginEvent arrives.
 */
class MainActivity : BaseActivity() {

    private val fragments = ArrayList<Fragment>()
    private lateinit var tabs: List<TextView>
    private var loginDialog: LoginDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fragments.add(ShouYeFragment())
        fragments.add(TiKuFragment())
        fragments.add(ZiXunFragment())
        fragments.add(WoDeFragment())
        viewPager.setNoScroll(true)
        viewPager.offscreenPageLimit = fragments.size - 1
        viewPager.adapter = CommonPageAdapter(supportFragmentManager, fragments)

        tabs = listOf(tvShouYe, tvTiKu, tvZiXun, tvWoDe)
        tabs.forEachIndexed { index, tab ->
            tab.clickDelay { selectTab(index) }
        }
        selectTab(0)

        // 首次启动先同意隐私协议
        if (Constans.xieYiShow == "0") {
            getAgreementInfo()
        }
    }

    private fun selectTab(index: Int) {
        viewPager.setCurrentItem(index, false)
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(resources.getColor(if (i == index) R.color.color_3573FF else R.color.color_777))
        }
    }

    /**
     * 获取隐私协议，弹出同意框
     */
    private fun getAgreementInfo() {
        val map = HashMap<String, Any>()
        map["title"] = "隐私协议"

        mCompositeSubscription!!.add(
            retrofitService!!.getAgreementInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val string = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val xieYiM = Gson().fromJson(string, XieYiM::class.java)
                                XieYiDialog(this@MainActivity, xieYiM.data?.content ?: "")
                                    .setOnDialogClickListener(object : XieYiDialog.OnDialogClickListener {
                                        override fun onCancle() {
                                            // 不同意，退出应用
                                            EventBus.getDefault().post(KillAppEvent())
                                        }

                                        override fun onClick() {
                                            Constans.xieYiShow = "1"
                                        }
                                    })
                                    .show()
                            }
                        })
                    }
                })
        )
    }

    private fun login(phone: String, password: String) {
        val hashMap = HashMap<String, Any>()
        hashMap["phone"] = phone
        hashMap["password"] = password

        showProgressDialog()
        mCompositeSubscription!!.add(
            retrofitService!!.login(hashMap)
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
                        val dataString = responseBody.string()
                        // A refusal is toasted by parsingReturnData and the dialog stays open.
                        CommonTools.parsingReturnData(dataString, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val loginResultM = Gson().fromJson(dataString, LoginResultM::class.java)

                                Constans.userId = loginResultM.data?.id.toString()
                                Constans.userName = loginResultM.data?.userName ?: "未命名"
                                Constans.userPhoto = loginResultM.data?.userPhoto.toString()
                                Constans.zhengquelv = loginResultM.data?.zhengquelv.toString()
                                Constans.userPhone = loginResultM.data?.phone.toString()
                                Constans.token = loginResultM.data?.token ?: ""
                                EventBus.getDefault().post(LoginSuccessEvent())

                                MyApp.startWebSocketService("device_token")
                            }
                        })
                    }
                })
        )
    }

    // ================================ EVENTBUS ==========================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToMainEvent(message: GoToMainEvent) {
        selectTab(0)
        ActivityContainer.instance.finishAllButNoMeActivity(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKillAppEvent(message: KillAppEvent) {
        ActivityContainer.instance.finishAllActivity()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(message: LoginEvent) {
        if (loginDialog?.isShowing == true) return
        loginDialog = LoginDialog(this)
            .setOnDialogClickListener(object : LoginDialog.OnDialogClickListener {
                override fun onLogin(phone: String?, pass: String?) {
                    login(phone ?: "", pass ?: "")
                }

                override fun onForgetPass() {
                    startActivity(Intent(this@MainActivity, ForgetPassActivity::class.java))
                }

                override fun onToRegister() {
                    startActivity(Intent(this@MainActivity, ForgetPassActivity::class.java).putExtra("register", true))
                }

                override fun onToXieYi(title: String?) {
                    startActivity(Intent(this@MainActivity, XieYiActivity::class.java).putExtra("title", title))
                }
            })
        loginDialog!!.show()
    }

    /**
     * Login here, after a password reset or after registering: the dialog is no longer needed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccessEvent(message: LoginSuccessEvent) {
        loginDialog?.dismiss()
    }
}
