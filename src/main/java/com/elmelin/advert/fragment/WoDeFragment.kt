/*
 * The fragment is the user's profile page. It shows the avatar, name and accuracy held in
 * Constans, and redraws them on each resume and on UserInfoChangedEvent. initData wires each row
 * to open another activity, and some of those result callbacks post EventBus events back to the
 * rest of the app. The customer-service phone number is fetched once during initData into
 * keFuPhone, which the service row reads. Logout clears the stored identity, shuts down the
 * websocket service and then posts LogoutEvent.
 */
package com.elmelin.advert.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.blankj.utilcode.util.PhoneUtils
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.MyApp
import com.elmelin.advert.R
import com.elmelin.advert.activity.XieYiActivity
import com.elmelin.advert.activity.collect.MyCollectActivity
import com.elmelin.advert.activity.errorquestion.MyErrorActivity
import com.elmelin.advert.activity.note.MyNotesActivity
import com.elmelin.advert.activity.user.AnQuanActivity
import com.elmelin.advert.activity.user.MyQuestionBankActivity
import com.elmelin.advert.activity.user.UserInfoActivity
import com.elmelin.advert.activity.user.liuyan.LiuYanListActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.XieYiM
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.event.GoToMainEvent
import com.elmelin.advert.event.LogoutEvent
import com.elmelin.advert.event.UserInfoChangedEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.clickDelay
import com.tbruyelle.rxpermissions2.RxPermissions
import com.elmelin.advert.websocket.WebSocketService
import kotlinx.android.synthetic.main.fragment_wode.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 我的
 */
class WoDeFragment : BaseFragment() {

    /**
     * Constans is read again here so that changes made in another screen appear when the user
     * returns; onUserInfoChangedEvent repeats the same three updates.
     */
    override fun onResume() {
        super.onResume()
        CommonTools.showGlideRoundedImage(
            requireContext(),
            Constans.userPhoto,
            ivUserPic
        )
        tvUserName.text = Constans.userName
        // The accuracy is joined as text, so a zhengquelv of 85 shows as "正确率： 85%".
        tvRemark.text = "正确率： " + Constans.zhengquelv + "%" //备注信息
    }

    /**
     * Returns only the layout resource id, not an inflated view; the rows below are reached
     * through the synthetic fragment_wode properties.
     */
    override fun initView(): Int {
        return R.layout.fragment_wode
    }

    override fun initData() {

        ivBianJi.clickDelay {
            Intent(requireActivity(), UserInfoActivity::class.java).apply {
                // The empty callback means any result from the profile editor is ignored here; the
                // refresh comes from onResume or the event.
                startActivityForResult(this) {

                }
            }
        }

        tvMyShouCang.clickDelay {
            Intent(requireActivity(), MyCollectActivity::class.java).apply {
                startActivityForResult(this) {

                }
            }
        }

        //我的笔记
        tvMyBiJi.clickDelay {
            Intent(requireActivity(), MyNotesActivity::class.java).apply {
                startActivityForResult(this) {

                }
            }
        }

        //我的错题
        tvMyCuoTi.clickDelay {
            Intent(requireActivity(), MyErrorActivity::class.java).apply {
                startActivityForResult(this) {

                }
            }
        }

        //我的题库
        tvMyTiKu.clickDelay {
            Intent(requireActivity(), MyQuestionBankActivity::class.java).apply {
                startActivityForResult(this) {
                    // Nothing is posted unless this null check passes. The bank's name and id come
                    // from the returned intent, and a missing extra becomes the text "null"
                    // through toString.
                    this ?: return@startActivityForResult
                    EventBus.getDefault().post(
                        GoToMainEvent(
                            it.getStringExtra("name").toString(),
                            it.getStringExtra("id").toString()
                        )
                    )
                }
            }
        }

        //客服
        tvKeFu.clickDelay {
            // keFuPhone stays empty until getAgreementInfo parses a reply, and also when that
            // reply has no content, so early taps only show a toast.
            if (keFuPhone.isEmpty()) {
                CommonTools.toastShort("暂无客服！")
                return@clickDelay
            }
            // The call goes straight through only when CALL_PHONE is already granted; otherwise
            // the permission is requested first.
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                RxPermissions(this@WoDeFragment)
                    .requestEachCombined(
                        Manifest.permission.CALL_PHONE
                    )
                    .subscribe { permission ->
                        if (permission.granted) {
                            // Both denial branches below do nothing, so a refused request places
                            // no call and shows no message.
                            PhoneUtils.call(keFuPhone)
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                        } else {
                            // Denied permission with ask never again
                        }
                    }
            } else {
                PhoneUtils.call(keFuPhone)
            }
        }

        //设置
        tvZhangHaoAndAnQuan.clickDelay {
            Intent(requireActivity(), AnQuanActivity::class.java).apply {
                startActivityForResult(this) {
                    // The logout event and the account-cancelled toast happen only when the
                    // returned value is not null.
                    this ?: return@startActivityForResult
                    EventBus.getDefault().post(LogoutEvent())
                    CommonTools.toastShort("账号注销成功")
                }
            }
        }

        //留言
        tvLiuYan.clickDelay {
            goToActivity(Intent(requireContext(), LiuYanListActivity::class.java))
        }

        //协议
        tvXieYi.clickDelay {
            goToActivity(
                Intent(requireContext(), XieYiActivity::class.java)
                    .putExtra("title", "隐私协议")
            )
        }

        //退出
        tvLogout.clickDelay {
            // The logout steps run only after the user confirms the dialog; dismissing it changes
            // nothing.
            MyBaseDialog(requireContext())
                .setMessageText("确认要退出当前账号?")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        // The identifiers are cleared first, so anything reading Constans after
                        // LogoutEvent sees no signed-in user.
                        Constans.userId = ""
                        Constans.token = ""
                        //关闭socket连接并断开服务
                        MyApp.webSocketService!!.closeConnect()
                        MyApp.context!!.unbindService(MyApp.serviceConnection)
                        val intent = Intent(MyApp.context, WebSocketService::class.java)
                        intent.putExtra("device_token", "device_token")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            MyApp.context!!.stopService(intent)
                        } else {
                            MyApp.context!!.stopService(intent)
                        }

                        // Posted last, after the credentials and the socket are gone, so
                        // subscribers react to a logged-out state that is already complete.
                        EventBus.getDefault().post(LogoutEvent())
                        CommonTools.toastShort("退出成功")
                    }
                })
                .show()

        }
        getAgreementInfo()
    }

    /**
     * Delivered on the main thread because it updates views; it redraws from Constans and ignores
     * the event's own contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChangedEvent(message: UserInfoChangedEvent) {
        CommonTools.showGlideRoundedImage(
            requireContext(),
            Constans.userPhoto,
            ivUserPic
        )
        tvUserName.text = Constans.userName
        tvRemark.text = "正确率： " + Constans.zhengquelv + "%" //备注信息
    }

    //客服电话
    var keFuPhone = ""

    /**
     * Asks the server for the entry titled "客服电话". The request runs on the io scheduler, its
     * result is handled on the main thread, and the subscription is kept in
     * mCompositeSubscription.
     */
    private fun getAgreementInfo() {
        val map = HashMap<String, Any>()
        map["title"] = "客服电话"
        mCompositeSubscription!!.add(
            retrofitService!!
                .getAgreementInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object : Observer<ResponseBody> {
                        override fun onError(e: Throwable) {
                            // A failure is only printed, so keFuPhone keeps its previous value.
                            e.printStackTrace()
                        }

                        override fun onCompleted() {
                        }

                        override fun onNext(data: ResponseBody) {
                            // The body is read into str once, because an OkHttp ResponseBody can
                            // be consumed only once; the same text then feeds both
                            // parsingReturnData and Gson.
                            val str = data.string()
                            CommonTools.parsingReturnData(
                                str,
                                object : CommonTools.OnParsingReturnListener {
                                    // Parses the same text into XieYiM; a null data or null
                                    // content leaves keFuPhone as an empty string.
                                    override fun onParsingSuccess() {
                                        val bean =
                                            Gson().fromJson(str, XieYiM::class.java)
                                        keFuPhone = bean.data?.content ?: ""
                                    }
                                })
                        }
                    }
                )
        )
    }
}
