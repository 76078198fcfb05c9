/*
 * Base activity for screens. onCreate sets the shared base layout and a transparent floating
 * status bar, registers the activity with ActivityContainer and EventBus, and builds a NoHttp
 * queue, a Retrofit service and a subscription set for subclasses to use; onDestroy unregisters,
 * unsubscribes and stops the queue. onResume and onPause keep isFront current, and isFront decides
 * whether the wait dialog may show. A WebSocketEvent makes MainActivity and WelcomeActivity post a
 * BeiDingEvent, while any other open screen finishes.
 */
package com.elmelin.advert.base

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.WelcomeActivity
import com.elmelin.advert.api.RetrofitHelper
import com.elmelin.advert.api.RetrofitService
import com.elmelin.advert.dialog.WaitDialog
import com.elmelin.advert.event.BeiDingEvent
import com.elmelin.advert.util.ActivityContainer
import com.elmelin.advert.websocket.WebSocketEvent
import com.yanzhenjie.nohttp.NoHttp
import com.yanzhenjie.nohttp.rest.Request
import com.yanzhenjie.nohttp.rest.RequestQueue
import com.yanzhenjie.nohttp.rest.SimpleResponseListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.subscriptions.CompositeSubscription

abstract class BaseActivity : AppCompatActivity() {

    /** 是否在前台 */
    protected var isFront  = false

    /**
     * Created in onCreate and used by request() and onDestroy, so neither may run before onCreate.
     */
    lateinit var queue: RequestQueue

    /**
     * Null until onCreate fills it.
     */
    var retrofitService: RetrofitService? = null
    var mCompositeSubscription: CompositeSubscription? = null
    var pageNo = 1

    private var waitDialog: WaitDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // The check keeps the container from holding the same activity twice.
        if (!ActivityContainer.instance.haveThisActivity(this)) {
            ActivityContainer.instance.addActivity(this)
        }
        queue = NoHttp.newRequestQueue()
        //设置状态栏颜色、是否悬浮、字体颜色是否变黑
        setStatusBar(R.color.color_touming, true, false)
        retrofitService = RetrofitHelper.getInstance(this).getServer()
        mCompositeSubscription = CompositeSubscription()
        // EventBus throws when a registered subscriber registers again, hence the check. The
        // @Subscribe methods below give every subclass at least one subscriber method, which
        // register needs.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * 设置状态栏颜色和是否悬浮
     */
    protected fun setStatusBar(colorId: Int, isXuanFu: Boolean, isBlackColor: Boolean) {
        // Only Lollipop and newer take the color and the flags. KitKat only gets a translucent
        // status bar and ignores all three arguments, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decor = window.decorView
            window.statusBarColor = resources.getColor(colorId)
            var option: Int
            if (isXuanFu) {
                // Lets content draw under the status bar. The light status bar flag (dark icons)
                // needs Marshmallow, so on Lollipop isBlackColor has no effect.
                option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (isBlackColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    option = option or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }

            } else {
                option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                if (isBlackColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    option = option or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
            // Assigning replaces any system UI flags set earlier instead of adding to them.
            decor.systemUiVisibility = option
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val winParam = window.attributes
            winParam.flags = winParam.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }
    }

    private var lastClickTime: Long = 0
    /**
     * 防重复点击
     */
    protected fun fastClick(): Boolean {
        var time = System.currentTimeMillis()
        // Example: with the last accepted click at 1000 ms, a click at 1400 ms (400 ≤ 500) counts
        // as fast and leaves lastClickTime alone. A click at 1600 ms (600) passes and becomes the
        // new mark.
        if (time - lastClickTime <= 500L) {
            return true
        }
        lastClickTime = time
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ActivityContainer.instance.haveThisActivity(this)) {
            ActivityContainer.instance.removeActivity(this)
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Once unsubscribed, a CompositeSubscription unsubscribes anything added later at once, so
        // this happens only at teardown.
        if (mCompositeSubscription != null) {
            if (mCompositeSubscription!!.hasSubscriptions()) {
                mCompositeSubscription!!.unsubscribe()
            }
        }
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this)
        }
        // The queue's dispatcher threads end with the activity that started them.
        queue.stop()
    }

    protected fun goToActivity(intent: Intent, isFinsh: Boolean) {
        startActivity(intent)
        // With isFinsh true, the new screen replaces this one on the back stack.
        if (isFinsh)
            finish()
    }

    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    fun showProgressDialog() {
        // Built once, non-cancelable, and reused for every later call.
        if (waitDialog == null) {
            waitDialog = WaitDialog(this)
            waitDialog?.setCancelable(false)
        }
        // A call while paused shows nothing and is not remembered for later.
        if (!waitDialog!!.isShowing && isFront) {
            waitDialog!!.show()
        }
    }

    fun cancelProgressDialog() {
        if (waitDialog != null) {
            if (waitDialog!!.isShowing)
                waitDialog!!.dismiss()
        }
    }

    /**
     * Runs on every resource lookup. The configuration is reset to defaults each time, then
     * AdaptScreenUtils scales the display metrics for a design width of 360.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val newConfig = Configuration()
        newConfig.setToDefaults()//把系统字体大小使用默认值
        res.updateConfiguration(newConfig, res.displayMetrics)
        return AdaptScreenUtils.adaptWidth(res, 360)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebSocket(message: WebSocketEvent) {
        // The exact class is compared, so a subclass of MainActivity would still finish. Every
        // registered activity receives the event, so all open screens except these two close.
        if (javaClass == MainActivity::class.java || javaClass == WelcomeActivity::class.java) {
            EventBus.getDefault().post(BeiDingEvent())
        } else {
            //除了首页，其他界面都默认退出
            finish()
        }
    }

    fun <T> request( what:Int, request: Request<T>,listener: SimpleResponseListener<T>) {
        // what is passed back to the listener's callbacks, so one listener can tell its requests
        // apart.
        queue.add(what, request, listener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun  onUnLoginMessage(message: String) {

    }
}
