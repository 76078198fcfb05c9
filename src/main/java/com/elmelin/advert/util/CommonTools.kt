/*
 * Gathers helpers for a login check, toasts, phone and installed-package checks, parsing of server
 * replies, request map builders, Glide image loading and an empty-state view. The reply parsers
 * share one path: the JSON text becomes a BaseM, its code picks a branch, and success is reported
 * through one of the three listener interfaces declared at the end. Login state lives in
 * Constans.userId and Constans.token. The parsers clear both on code "4001", so a later
 * isShouldToLogin() reports true and posts LoginEvent.
 */
package com.elmelin.advert.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.blankj.utilcode.util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.MyApp
import com.elmelin.advert.R
import com.elmelin.advert.bean.BaseM
import com.elmelin.advert.event.BeiDingTwoEvent
import com.elmelin.advert.event.LoginEvent
import com.makeramen.roundedimageview.RoundedImageView
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus

class CommonTools {

    /**
     * Every helper lives here, so callers use CommonTools.name() without creating an instance.
     */
    companion object{

        // 检查登陆状态
        fun isShouldToLogin(): Boolean {
            // A LoginEvent is posted and true returned only when both the user id and the token
            // are empty; if just one is empty, this counts as logged in.
            return if (Constans.userId.isEmpty() && Constans.token.isEmpty()) {
                EventBus.getDefault().post(LoginEvent())
                true
            } else {
                false
            }
        }

        /**
         * 短toast
         */
        fun toastShort(showStr: String) {
            // Uses the application context from MyApp, so it can be called without an Activity.
            Toast.makeText(MyApp.context, showStr, Toast.LENGTH_SHORT).show()
        }

        fun isEmpty(str: String): Boolean {
            // Besides empty text, the literal word null in any letter case counts as empty, so
            // "NULL" gives true while " " gives false.
            return TextUtils.isEmpty(str)
                    || str.equals("null", ignoreCase = true)
        }

        fun getCurrentPk(context: Context): String {
            // Reads the top activity of the first running task and returns the package that
            // activity belongs to.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val rank = manager.getRunningTasks(1)
            val cn = rank[0].topActivity
            return cn!!.packageName
        }
        /**
         * 验证手机号码（11位）
         * @param mobile 手机号码
         * @return 验证成功返回true，验证失败返回false
         */
        fun isMobileNumber(mobile: String): Boolean {
            // Length is checked first, so the pattern only runs on 11-character input; it then
            // checks a three-character prefix followed by eight digits.
            if (mobile.length != 11) {
                return false
            } else {
                val mobileRegex = "^((1[3|5|6|7|8|9][0-9])|(14[5|7])|(17[0|1|6|7|8]))\\d{8}\$"

                val p = Pattern.compile(mobileRegex)
                val m = p.matcher(mobile)
                return m.matches()
            }
        }

        /**
         * 判断是否已安装指定包名的应用
         */
        fun isAvilible(context: Context, packageName: String): Boolean {
            //获取packagemanager
            val packageManager = context.packageManager
            //获取所有已安装程序的包信息
            val pinfo: List<PackageInfo> = packageManager.getInstalledPackages(0)
            //用于存储所有已安装程序的包名
            var packageNames= ArrayList<String>()
            //从pinfo中将包名字逐一取出，压入pName list中
            for(i in 0..pinfo.size-1){
                // Only the name of each installed package is kept; the list is then searched for
                // an exact, case-sensitive match.
                val pn = pinfo[i].packageName
                packageNames.add(pn)
            }
            //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
            return packageNames.contains(packageName)
        }

        // 解析返回数据
        fun parsingReturnData(string: String, parsingReturnListener: OnParsingReturnListener) {
            // Gson gives back null for an empty input string; that reply counts as an error.
            val baseM = Gson().fromJson(string, BaseM::class.java) ?: BaseM()
            // Only code "0" reaches the listener. "4001" wipes the stored login. Any other code
            // shows the server message, which appears as the word null when msg is null.
            when (baseM.code) {
                "0" -> {
                    parsingReturnListener.onParsingSuccess()
                }
                "4001" -> {
                    Constans.token = ""
                    Constans.userId = ""
                    // Posted for every "4001" reply, unlike the overload below.
                    EventBus.getDefault().post(BeiDingTwoEvent())
                }
                else -> {
                    toastShort("${baseM.msg}")
                }
            }
        }

        /**
         * Same branches as the overload above, except that on "4001" BeiDingTwoEvent is posted
         * only when urlStr is exactly "api/tkZixun/list"; for other URLs the login is cleared
         * without any event.
         */
        fun parsingReturnData(string: String, urlStr: String, parsingReturnListener: OnParsingReturnListener) {
            val baseM = Gson().fromJson(string, BaseM::class.java) ?: BaseM()
            when (baseM.code) {
                "0" -> {
                    parsingReturnListener.onParsingSuccess()
                }
                "4001" -> {
                    Constans.token = ""
                    Constans.userId = ""
                    if (urlStr.equals("api/tkZixun/list")) {
                        EventBus.getDefault().post(BeiDingTwoEvent())
                    }
                }
                else -> {
                    toastShort("${baseM.msg}")
                }
            }
        }

        fun parsingReturnDataTwo(string: String, parsingReturnListenerTwo: OnParsingReturnListenerTwo) {
            val baseM = Gson().fromJson(string, BaseM::class.java) ?: BaseM()
            // Here only "4000" means success. Every other code, including "0", goes to
            // onParsingError with no toast and no change to the stored login.
            if (baseM.code == "4000") {
                parsingReturnListenerTwo.onParsingSuccess()

            } else {
                parsingReturnListenerTwo.onParsingError()
            }
        }

        fun parsingReturnDataThree(string: String, parsingReturnListenerThree: OnParsingReturnListenerThree) {
            val baseM = Gson().fromJson(string, BaseM::class.java) ?: BaseM()
            // Both "0" and "4000" count as success, and "500" is dropped without a message. "4001"
            // falls into the toast branch and leaves the stored login in place.
            when (baseM.code) {
                "0", "4000" -> {
                    parsingReturnListenerThree.onParsingSuccess()
                }
                "500" -> {
                }
                else -> {
                    toastShort("${baseM.msg}")
                }
            }
        }

        /**
         *请求头参数
         */
        fun getHeardsMap(): Map<String, String> {
            // A new map is built on each call, with source "1" and the installed app's version
            // name.
            val map = HashMap<String, String>()
            map["source"] = "1"
            map["version"] = AppUtils.getAppVersionName()
            return map
        }

        /**
         * 请求body参数(公用)
         */
        fun getBodyMapForParams(paramsMap: Map<String, Any>): Map<String, Map<String, Any>> {
            val map = HashMap<String, Map<String, Any>>()
            // Wraps the caller's map under the single key params, e.g. {"id":5} becomes
            // {"params":{"id":5}}.
            map["params"] = paramsMap
            return map
        }

        fun getBodyMapForParamsAndPage(paramsMap: Map<String, Any>, pageNo: Int): Map<String, Map<String, Any>> {

            val map = HashMap<String, Map<String, Any>>()
            val pageParam = HashMap<String, Any>() //分页
            pageParam["pageSize"] = 20
            pageParam["pageNo"] = pageNo

            // An empty paramsMap leaves out the params key, so page 3 with no filters gives
            // {"page":{"pageSize":20,"pageNo":3}}.
            if (!paramsMap.isEmpty()) {
                map["params"] = paramsMap
            }
            map["page"] = pageParam
            return map
        }

        /**
         * Unlike the method above, params is always put in, whatever its type, even an empty map.
         */
        fun getBodyMapForPage(params: Any, pageNo: Int): Map<String, Any> {
            val map = HashMap<String, Any>()
            val pageParam = HashMap<String, Any>() //分页
            pageParam["pageSize"] = 20
            pageParam["pageNo"] = pageNo
            map["params"] = params
            map["page"] = pageParam
            return map
        }

        // GLideRoundedImage
        fun showGlideRoundedImage(context: Context, url: String?, image: RoundedImageView, errorResoure:Int = R.mipmap.ic_launcher) {
            // One resource serves as both placeholder and error image. The transformed result is
            // cached on disk, and the memory cache stays on.
            val options = RequestOptions()
                    .placeholder(errorResoure)
                    .error(errorResoure)
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            // url.toString() turns a null url into the text "null" before Glide gets it.
            Glide.with(context)
                    .load(url.toString())
                    .apply(options)
                    .into(image)
        }

        fun showVideoUrlRoundedImage(context: Context, url: String?, image: RoundedImageView, errorResoure: Int = R.mipmap.ic_launcher) {

            // frame() asks Glide for the still at the given time offset into the video, in
            // microseconds. This call sets no placeholder, only the error image.
            Glide.with(context)
                    .setDefaultRequestOptions(RequestOptions().frame(1000000)
                            .centerCrop().error(errorResoure))
                    .load(url.toString())
                    .into(image)
        }

        /**
         * Same options as showGlideRoundedImage, applied to a plain ImageView.
         */
        fun showGlideImage(context: Context, url: String?, image: ImageView,errorResoure: Int = R.mipmap.ic_launcher) {
            val options = RequestOptions()
                    .placeholder(errorResoure)
                    .error(errorResoure)
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            Glide.with(context)
                    .load(url.toString())
                    .apply(options)
                    .into(image)
        }

        /**
         * 空数据
         * @param context
         * @param resId
         * @param remark
         */
        fun getEmptyView(context: Context, resId: Int = R.mipmap.ic_launcher, remark: String = ""): View {
            // With a null parent, the root's layout params from the XML are not applied. The
            // layout must contain ivEmptyPic and tvEmptyPic, or the setter calls below throw.
            var emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
            emptyView.findViewById<ImageView>(R.id.ivEmptyPic).setImageResource(resId)
            emptyView.findViewById<TextView>(R.id.tvEmptyPic).setText(remark)
            return emptyView
        }
    }

    /**
     * Used by both parsingReturnData overloads. Only success is reported, because the other codes
     * are handled inside those methods.
     */
    interface OnParsingReturnListener {
        fun onParsingSuccess()
    }

    /**
     * parsingReturnDataTwo calls exactly one of these two methods for each reply.
     */
    interface OnParsingReturnListenerTwo {
        fun onParsingSuccess()

        fun onParsingError()
    }

    /**
     * parsingReturnDataThree calls this for codes "0" and "4000".
     */
    interface OnParsingReturnListenerThree {
        fun onParsingSuccess()
    }
}
