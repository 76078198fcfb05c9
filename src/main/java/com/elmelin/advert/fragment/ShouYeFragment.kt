/*
 * Drives a home screen that shows banner images, a four-column grid of category tiles, a
 * recommended article list and the user's score for the selected question type, each loaded by its
 * own RxJava call whose body is parsed with Gson on the main thread. getTypeList chooses the
 * active typeId and typeName from a three-level type tree, preferring Constans.selectTypeId, and
 * then either calls getScore or shows placeholder text. A tile tap passes a login check and an
 * activation check (shouldJiHuo, which reads the userInfoM loaded by userInfo), then plays a
 * rewarded video whose full playback gates navigation. EventBus handlers update typeId and
 * typeName, reload data or reset the score area on type change, login, logout and the other
 * events.
 */
package com.elmelin.advert.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.TTAdManagerHolder
import com.elmelin.advert.activity.JiHuoActivity
import com.elmelin.advert.activity.MyWebActivity
import com.elmelin.advert.activity.SelectTypeActivity
import com.elmelin.advert.activity.ZiXunDetailActivity
import com.elmelin.advert.activity.collect.MyCollectActivity
import com.elmelin.advert.activity.errorquestion.MyErrorActivity
import com.elmelin.advert.activity.question.QuestionListActivity
import com.elmelin.advert.activity.user.UserInfoActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.BannerM
import com.elmelin.advert.bean.PingFenM
import com.elmelin.advert.bean.ShouYeTabM
import com.elmelin.advert.bean.TypeListM
import com.elmelin.advert.bean.UserInfoM
import com.elmelin.advert.bean.ZiXunM
import com.elmelin.advert.event.BeiDingEvent
import com.elmelin.advert.event.BeiDingTwoEvent
import com.elmelin.advert.event.GoToMainEvent
import com.elmelin.advert.event.LoginSuccessEvent
import com.elmelin.advert.event.LogoutEvent
import com.elmelin.advert.event.UserInfoChangedEvent
import com.elmelin.advert.util.CommonTools.Companion.isShouldToLogin
import com.elmelin.advert.util.CommonTools.Companion.parsingReturnData
import com.elmelin.advert.util.CommonTools.Companion.showGlideImage
import com.elmelin.advert.util.CommonTools.Companion.showGlideRoundedImage
import com.elmelin.advert.util.CommonTools.Companion.toastShort
import com.elmelin.advert.util.CommonTools.OnParsingReturnListener
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.clickDelay
import com.youth.banner.loader.ImageLoader
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.fragment_shou_ye.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ShouYeFragment : BaseFragment() {

    override fun initView() = R.layout.fragment_shou_ye
    /**
     * Assigned at the end of initData, and ttadNative too, so loadAd must not run before initData
     * has finished.
     */
    private lateinit var ttadManager: TTAdManager
    private lateinit var ttadNative: TTAdNative
    /**
     * Set only when userInfo parses successfully; shouldJiHuo checks isInitialized before it reads
     * tids.
     */
    lateinit var userInfoM: UserInfoM.DataBean
    /**
     * These three lists are handed by reference to the adapters and the banner, so each load
     * clears and refills the same instance instead of replacing it.
     */
    val mFenLeiList = ArrayList<ShouYeTabM.DataBean>()
    val mZiXunList = ArrayList<ZiXunM.DataBean>()
    val mBannerList = ArrayList<BannerM.DataBean>()

    /**
     * An empty typeId means no type is chosen yet; getTypeList falls back to the first leaf type
     * only while it is still empty.
     */
    var typeId = ""
    var typeName = ""

    override fun initData() {
        // The result Intent is null when SelectTypeActivity returns nothing, and the selection is
        // then ignored. The fields fall back to empty strings, but the posted event builds its
        // strings with templates, so a missing extra becomes the text "null" there.
        ivSelectType.clickDelay {
            startActivityForResult<SelectTypeActivity>() {
                if (it != null) {
                    typeId = it.getStringExtra("id") ?: ""
                    typeName = it.getStringExtra("title") ?: ""
                    tvTitle.text = it.getStringExtra("title")
                    EventBus.getDefault().post(
                        GoToMainEvent(
                            "${it.getStringExtra("title")}",
                            "${it.getStringExtra("id")}"
                        )
                    )
                }
            }
        }
        ivUserPic.clickDelay {
            // Stops here whenever isShouldToLogin returns true.
            if (isShouldToLogin()) return@clickDelay
            startActivityForResult<UserInfoActivity>() {}
        }
        smartRefreshLayout.setOnRefreshListener {
            // Ends the refresh indicator after a fixed delay whatever the request outcome; only
            // the article list is fetched again.
            smartRefreshLayout.finishRefresh(500)

            ziXunList()
        }
        // With load more off, ziXunList always fetches one page of at most 20 items.
        smartRefreshLayout.setEnableLoadMore(false)

        // The requests below are asynchronous, and their results arrive on the main thread only
        // after initData returns, so the adapters attached synchronously by the two init calls
        // already exist when notifyDataSetChanged runs.
        getTypeList()
        bannerList()

        initRecyclerViewFenLei()
        initRecyclerViewZiXun()

        // Binds the percent label to the wave view so that the animation listener's string is
        // shown in tvTongGuoLv.
        waveProgressView.setTextView(tvTongGuoLv)
        // Maps the animated value to a whole-number percent. For example, curValues 0.5, progressNum
        // 60 and maxNum 100 give 30%. DecimalFormat("0") rounds to an integer.
        waveProgressView.setOnAnimationListener { curValues, progressNum, maxNum ->
            val percent = DecimalFormat("0").format((curValues * progressNum / maxNum) * 100) + "%"
            return@setOnAnimationListener percent
        }
        // Holds the wave at zero until getScore supplies a pass rate.
        waveProgressView.setProgressNum(0F, 1500)


        ttadManager = TTAdManagerHolder.get()
        // Built from the application context, not the fragment's activity.
        ttadNative = ttadManager.createAdNative(activity?.applicationContext)
    }

    /**
     * Reset to false by onAdShow and set to true only by onVideoComplete, so onAdClose navigates
     * only after a video has played to the end in the same showing.
     */
    var isSuccess = false
    /**
     * Called from the tile adapter once the login and activation checks pass; item selects the
     * destination that opens after the ad.
     */
    fun loadAd(item: ShouYeTabM.DataBean) {
        TTAdManagerHolder.get().requestPermissionIfNecessary(context)

        // The slot uses load type LOAD; the ad is shown from the cached callback, not from
        // onRewardVideoAdLoad.
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_AD_CODE_ID")
            .setAdLoadType(TTAdLoadType.LOAD)
            .build()

        ttadNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                showLog("错误 == $message")
            }

            override fun onRewardVideoCached() {

            }

            // The ad is shown as soon as it is cached, and the interaction listener is attached
            // right after showRewardVideoAd.
            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                ad.showRewardVideoAd(activity)
                ad.setRewardAdInteractionListener(object :
                    TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                        showLog("开始展示---------")
                        isSuccess = false
                    }

                    override fun onAdVideoBarClick() {

                    }

                    override fun onAdClose() {
                        showLog("广告关闭")

                        // A closed ad without a completed video leaves the user on this screen.
                        if (!isSuccess) return

                        // 1-5 进入题目列表，6-8 打开各自页面
                        when (item.id) {
                            "1", "2", "3", "4", "5" -> {
                            }
                            "6" -> {
                                // Ids 6, 7 and 8 return from their branch, so only ids 1 to 5
                                // reach the question list below; any other id does nothing.
                                startActivityForResult<MyErrorActivity>() { }
                                return
                            }
                            "7" -> {
                                startActivityForResult<MyCollectActivity>() { }
                                return
                            }
                            "8" -> {
                                startActivityForResult(
                                    Intent(requireContext(), JiHuoActivity::class.java).putExtra("tid", typeId)
                                ) { }
                                return
                            }
                            else -> return
                        }
                        // For example, tile id "3" named with its tile title opens
                        // QuestionListActivity with "3", that title and the current typeId.
                        QuestionListActivity.openMain(requireContext(), "${item.id}", "${item.name}", typeId)
                    }

                    override fun onVideoComplete() {
                        showLog("完整播放")
                        isSuccess = true
                    }

                    override fun onVideoError() {

                    }

                    override fun onRewardVerify(
                        isRewardValid: Boolean,
                        rewardAmount: Int,
                        rewardName: String?,
                        errorCode: Int,
                        errorMsg: String?
                    ) {

                    }

                    override fun onRewardArrived(
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?
                    ) {

                    }

                    override fun onSkippedVideo() {

                    }
                })
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {

            }
        })
    }

    /**
     * Logs every message at error level under the tag "tag".
     */
    fun showLog(str: String) {
        Log.e("tag", str)
    }

    /**
     * Builds the photo list in the same order as mBannerList, so the position passed to the click
     * listener indexes the matching banner entry.
     */
    fun initBanner() {
        val list = ArrayList<String>()
        for (data in mBannerList) {
            list.add("${data.photo}")
        }

        banner.setOnBannerListener {
            // Entries without a url are not clickable; others open MyWebActivity with url and
            // title, using empty strings for a null title.
            if (mBannerList[it].url.isNullOrEmpty()) return@setOnBannerListener
            startActivity(
                Intent(requireContext(), MyWebActivity::class.java).putExtra(
                    "url",
                    mBannerList[it].url ?: ""
                ).putExtra("title", mBannerList[it].title ?: "")
            )
        }

        banner.setDelayTime(3000)
        // Each image path is turned into a string and loaded through showGlideImage; context and
        // imageView are asserted non-null.
        banner.setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                showGlideImage(context!!, "$path", imageView!!)
            }
        })
        banner.setImages(list)
        // Runs again after every bannerList load, and each run sets the listener, loader and
        // images afresh.
        banner.start()
    }

    private fun initRecyclerViewFenLei() {
        // Cleared before the adapter is attached so the grid starts empty until navigationList
        // fills it.
        mFenLeiList.clear()

        recyclerViewFenLei.layoutManager = GridLayoutManager(requireContext(), 4)
        recyclerViewFenLei.adapter = MyAdapter(mFenLeiList)

        navigationList()
    }

    private fun initRecyclerViewZiXun() {
        recyclerViewTuiJian.adapter = ZiXunAdapter(mZiXunList)

        ziXunList()
    }

    /**
     * Runs on every return to this screen, so a logged-in user's info and score are reloaded each
     * time.
     */
    override fun onResume() {
        super.onResume()
        if (Constans.isLogin()) {
            userInfo()
        } else {
            // Placeholder state shown while logged out: the type name, a 0% rate, a wave at zero
            // and a "?" question total.
            tvType.text = typeName
            tvTongGuoLv.text = "0%"
            waveProgressView.setProgressNum(0F, 1500)
            tvPingFenNumber.text = "共有?道题，已答0题"
        }
    }

    /**
     * Requests the profile for Constans.userId, caches its fields in Constans, and only then calls
     * getScore so the score request uses the refreshed user id.
     */
    private fun userInfo() {
        val param = HashMap<String, Any>()
        param["id"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.userInfo(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    // Each request in this file closes the progress dialog on both completion and
                    // error.
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        // The body is read once into a string; apply makes it `this`, which the
                        // listener reaches as this@apply because inside the listener `this` is the
                        // listener itself.
                        data.string().apply {
                            // parsingReturnData decides success from the response text; only the
                            // success callback is implemented, so other outcomes change nothing
                            // here.
                            parsingReturnData(this, object : OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val m = Gson().fromJson(this@apply, UserInfoM::class.java)
                                    // Expects data to be present; the later fields use safe calls,
                                    // and userName falls back to "未命名" when null.
                                    userInfoM = m.data!!
                                    Constans.userId = "${m.data?.id}"
                                    Constans.userName = m.data?.userName ?: "未命名"
                                    Constans.userPhoto = "${m.data?.userPhoto}"
                                    Constans.zhengquelv = "${m.data?.zhengquelv}"
                                    Constans.userPhone = "${m.data?.phone}"

                                    showGlideRoundedImage(requireContext(), userInfoM.userPhoto, ivUserPic)
                                    // This fragment also receives the event through
                                    // onUserInfoChangedEvent and reloads the avatar from
                                    // Constans.userPhoto.
                                    EventBus.getDefault().post(UserInfoChangedEvent())

                                    getScore()
                                }
                            })
                        }
                    }
                })
        )
    }

    // ================================ 网络请求 ==========================================

    private fun bannerList() {
        mCompositeSubscription!!.add(
            retrofitService!!.bannerList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        data.string().apply {
                            parsingReturnData(this, object : OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // Only rows is used; the list replaces the previous banners
                                    // before the banner is rebuilt.
                                    val m = Gson().fromJson(this@apply, BannerM::class.java).rows

                                    mBannerList.clear()
                                    mBannerList.addAll(m)

                                    initBanner()
                                }
                            })
                        }
                    }
                })
        )
    }

    /**
     * Fills the category grid; the tile ids it returns are the ones loadAd and MyAdapter switch
     * on.
     */
    private fun navigationList() {
        mCompositeSubscription!!.add(
            retrofitService!!.navigationList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        data.string().apply {
                            parsingReturnData(this, object : OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val m = Gson().fromJson(this@apply, ShouYeTabM::class.java).rows

                                    mFenLeiList.clear()
                                    mFenLeiList.addAll(m)

                                    recyclerViewFenLei.adapter?.notifyDataSetChanged()
                                }
                            })
                        }
                    }
                })
        )
    }

    private fun ziXunList() {
        val param = HashMap<String, Any>()
        param["tuijian"] = "0"
        param["pageSize"] = "20"
        // Sends a fixed page size of 20 with the current pageNo and tuijian set to "0".
        param["pageNum"] = pageNo
        mCompositeSubscription!!.add(
            retrofitService!!.ziXunList(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        data.string().apply {
                            // Unlike the other requests, this one passes its API path to
                            // parsingReturnData.
                            parsingReturnData(this, "api/tkZixun/list", object : OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val m = Gson().fromJson(this@apply, ZiXunM::class.java).rows

                                    mZiXunList.clear()
                                    mZiXunList.addAll(m)

                                    recyclerViewTuiJian.adapter?.notifyDataSetChanged()
                                }
                            })
                        }
                    }
                })
        )
    }

    /**
     * Fetches the score for the current typeId and userId. For example, tongguolv 75, zong 200 and
     * yizuo 40 show "75%", a wave at 75 and "共有200道题，已答40题"; a null tongguolv puts the wave at 0.
     */
    fun getScore() {
        val param = HashMap<String, Any>()
        param["typeId"] = typeId
        param["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.getScore(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        data.string().apply {
                            parsingReturnData(this, object : OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val m = Gson().fromJson(this@apply, PingFenM::class.java)

                                    tvType.text = typeName
                                    tvTongGuoLv.text = "${m.tongguolv}%"
                                    waveProgressView.setProgressNum(m.tongguolv?.toFloat() ?:0F, 1500)

                                    tvPingFenNumber.text = "共有${m.zong}道题，已答${m.yizuo}题"
                                }
                            })
                        }
                    }
                })
        )
    }

    /**
     * Parses the body directly as a JSON array of TypeListM without parsingReturnData, then walks
     * top types, sub types and leaf types.
     */
    private fun getTypeList() {
        mCompositeSubscription!!.add(
            retrofitService!!.getTypeList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() { cancelProgressDialog()  }
                    override fun onError(e: Throwable) { e.printStackTrace();cancelProgressDialog() }
                    override fun onNext(data: ResponseBody) {
                        data.string().apply {
                                    val typeList = Gson().fromJson<ArrayList<TypeListM>>(this, object : TypeToken<ArrayList<TypeListM>>(){}.type)
                                    for(topType in typeList) {
                                        for(subType in topType.tkTypes) {
                                            for(leafType in subType.tkTypes) {
                                                // Matches the saved selection; if several leaves
                                                // match, the last one wins. For example,
                                                // selectTypeId "12" with a leaf whose parentName is
                                                // "A" and name is "B" gives typeId "12" and typeName
                                                // "A《B》".
                                                if ("${leafType.id}" == Constans.selectTypeId) {
                                                    typeId = "${leafType.id}"
                                                    typeName = "${leafType.parentName}《${leafType.name}》"
                                                }
                                            }
                                        }
                                    }

                                    // If nothing matched and no type was chosen earlier, the inner
                                    // isEmpty check keeps the first leaf found, and that choice is
                                    // saved to Constans.selectTypeId.
                                    if(typeId.isEmpty()) {
                                        for (topType in typeList) {
                                            for (subType in topType.tkTypes) {
                                                for (leafType in subType.tkTypes) {
                                                    if (typeId.isEmpty()) {
                                                        typeId = "${leafType.id}"
                                                        typeName = "${leafType.parentName}《${leafType.name}》"
                                                        Constans.selectTypeId = typeId
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Constans.selectTypeId = typeId
                                    }

                                    tvTitle.text = typeName

                                    // The same placeholder as the logged-out branch in onResume is
                                    // shown when no user is logged in.
                                    if (Constans.isLogin()) {
                                        getScore()
                                    } else {
                                        tvType.text = typeName
                                        tvTongGuoLv.text = "0%"
                                        waveProgressView.setProgressNum(0F, 1500)

                                        tvPingFenNumber.text = "共有?道题，已答0题"
                                    }
                        }
                    }
                })
        )
    }

    /**
     * Returns true when the profile is not loaded yet or when typeId is missing from the
     * comma-separated tids. For example, tids "3,7" with typeId "7" gives false, while typeId "9"
     * gives true.
     */
    fun shouldJiHuo(): Boolean {
        if(!::userInfoM.isInitialized) return true
        val tids = userInfoM.tids
        val tidList = tids.split(",")
        var shouldToJiHuo = true
        for(tid in tidList) {
            if(tid == typeId) shouldToJiHuo = false
        }
        return shouldToJiHuo
    }

    // ============================== ADAPTER ==================================================

    inner class MyAdapter(data: List<ShouYeTabM.DataBean>) :
        BaseQuickAdapter<ShouYeTabM.DataBean, BaseViewHolder>(R.layout.item_shouye_fenlei, data) {
        /**
         * A tap first requires login. Tile "8" continues only while the type is not activated and
         * shows a toast otherwise; every other tile goes to JiHuoActivity with the typeId while
         * the type is not activated. Only the remaining cases reach loadAd.
         */
        override fun convert(helper: BaseViewHolder, item: ShouYeTabM.DataBean) {
            helper.getView<LinearLayout>(R.id.llAll).clickDelay {
                if (isShouldToLogin()) return@clickDelay

                if (item.id == "8") {
                    if (!shouldJiHuo()) {
                        toastShort("该题库已激活")
                        return@clickDelay
                    }
                } else {
                    if (shouldJiHuo()) {
                        startActivityForResult(
                            Intent(requireContext(), JiHuoActivity::class.java).putExtra("tid", typeId)
                        ) { }
                        return@clickDelay
                    }
                }
                loadAd(item)
            }

            // Each tile shows its photo and its name.
            showGlideImage(requireContext(), item.photo, helper.getView(R.id.ivPic))
            helper.setText(R.id.tv03, item.name)
        }

    }

    // 咨询文章列表
    inner class ZiXunAdapter(data: List<ZiXunM.DataBean>) :
        BaseQuickAdapter<ZiXunM.DataBean, BaseViewHolder>(R.layout.item_zixun, data) {
        override fun convert(helper: BaseViewHolder, item: ZiXunM.DataBean) {

            // Opens the article detail by id, then raises the read count shown in the list.
            helper.getView<View>(R.id.llAll).clickDelay {
                startActivityForResult(
                    Intent(
                        this@ShouYeFragment.requireContext(),
                        ZiXunDetailActivity::class.java
                    ).putExtra("id", item.id)
                ) { }
                // A local increment only: "12" becomes "13" and a null count starts from "0". The
                // row is rebound so the new text appears.
                item.nums = "${(item.nums ?: "0").toInt() + 1}"
                notifyItemChanged(helper.layoutPosition)

            }
            showGlideRoundedImage(requireContext(), item.photo, helper.getView(R.id.ivPic))
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvReadNumber, "${item.nums}人阅读")
        }
    }

    // ================================ EVENTBUS ==========================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToMainEvent(message: GoToMainEvent) {
        // Applies a type chosen elsewhere, saves it to Constans.selectTypeId so later getTypeList
        // calls select it again, and reloads the score.
        tvTitle.text = message.title
        typeId = message.id
        Constans.selectTypeId = typeId
        typeName = message.title

        getScore()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccessEvent(message: LoginSuccessEvent) {
        // Shows the cached avatar at once, then refreshes the profile, which also reloads the
        // score.
        showGlideRoundedImage(requireContext(), Constans.userPhoto, ivUserPic)

        userInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(message: LogoutEvent) {
        // Clears the avatar with an empty path and restores the logged-out placeholder.
        showGlideRoundedImage(requireContext(), "", ivUserPic)

        tvType.text = typeName
        tvTongGuoLv.text = "0%"
        waveProgressView.setProgressNum(0F, 1500)

        tvPingFenNumber.text = "共有?道题，已答0题"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBeiDingEvent(message: BeiDingEvent) {
        // Applies the same avatar clear and placeholder as onLogoutEvent.
        showGlideRoundedImage(requireContext(), "", ivUserPic)

        tvType.text = typeName
        tvTongGuoLv.text = "0%"
        waveProgressView.setProgressNum(0F, 1500)

        tvPingFenNumber.text = "共有?道题，已答0题"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBeiDingTwoEvent(message: BeiDingTwoEvent) {
        // Applies the same reset as onBeiDingEvent and then reloads the articles, type list,
        // banners and tiles.
        showGlideRoundedImage(requireContext(), "", ivUserPic)

        tvType.text = typeName
        tvTongGuoLv.text = "0%"
        waveProgressView.setProgressNum(0F, 1500)

        tvPingFenNumber.text = "共有?道题，已答0题"

        // These four requests run in parallel, so getTypeList keeps the current typeId and its
        // later getScore call uses that value.
        ziXunList()
        getTypeList()
        bannerList()
        navigationList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChangedEvent(message: UserInfoChangedEvent) {
        // Uses the activity as the context for the avatar reload from Constans.userPhoto.
        showGlideRoundedImage(requireActivity(), Constans.userPhoto, ivUserPic)
    }
}
