/*
 * Base fragment whose subclasses supply a layout id through initView and their loading through
 * initData. onCreateView inflates that layout. onActivityCreated then registers with EventBus and
 * builds the Retrofit service and subscription set before calling initData, so initData can use
 * them. isFront follows the pager hint, hide and show, and resume and pause, and it decides
 * whether the wait dialog may show. onDestroy dismisses the dialog, unregisters and unsubscribes.
 */
package com.elmelin.advert.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.elmelin.advert.api.RetrofitHelper
import com.elmelin.advert.api.RetrofitService
import com.elmelin.advert.dialog.WaitDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import rx.subscriptions.CompositeSubscription

abstract class BaseFragment  : Fragment() {

    /** 是否在前台 */
    protected var isFront   = false

    var retrofitService: RetrofitService? = null
    var mCompositeSubscription: CompositeSubscription? = null
    var pageNo = 1

    private var waitDialog: WaitDialog? = null

    /**
     * The pager hint and the hidden state each overwrite isFront directly, and onResume combines
     * them again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFront=isVisibleToUser
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFront=!hidden
    }

    override fun onResume() {
        super.onResume()
        // Back in front, unless a pager or a hide keeps the fragment out of sight.
        isFront = userVisibleHint && !isHidden
    }

    override fun onPause() {
        super.onPause()
        // isFront is cleared on pause and set back on resume.
        isFront = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
      // attachToRoot is false because the fragment manager adds the returned view to the
      // container.
      return inflater.inflate(initView(), container, false)
    }
    abstract fun initView():Int

    @Subscribe
    override fun onActivityCreated(savedInstanceState: Bundle?){
        super.onActivityCreated(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The service and subscription set stay null until here, so code that runs before
        // onActivityCreated must not use them.
        retrofitService = RetrofitHelper.getInstance(requireContext()).getServer()
        mCompositeSubscription = CompositeSubscription()
        initData()
    }

    abstract fun initData()

    fun goToActivity(intent: Intent){
        startActivity(intent)
    }

    private var lastClickTime: Long = 0
    /**
     * 防重复点击
     */
    protected fun fastClick(): Boolean {
        var time = System.currentTimeMillis()
        if (time - lastClickTime <= 500L) {
            return true
        }
        lastClickTime = time
        return false
    }

    fun showProgressDialog() {
        if (waitDialog == null) {
            // requireContext throws when the fragment is detached, so the dialog can only be built
            // while it is attached.
            waitDialog = WaitDialog(requireContext())
            waitDialog?.setCancelable(false)
        }
        // The dialog shows only while the fragment is in front, and a hidden call is not
        // remembered for later.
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

    override fun onDestroy() {
        super.onDestroy()
        // A wait dialog still showing goes with the fragment, so its window does not leak.
        cancelProgressDialog()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Ends every subscription the subclass added, so no callback reaches a destroyed fragment.
        if (mCompositeSubscription != null) {
            if (mCompositeSubscription!!.hasSubscriptions()) {
                mCompositeSubscription!!.unsubscribe()
            }
        }
    }


}
