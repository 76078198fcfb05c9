/*
 * Keeps app-wide settings behind plain properties. Apart from the two list-action codes, every
 * property reads or writes SharedPreferences through SPUtils on each access, so values survive
 * restarts and nothing is cached in memory. The getters return an empty string when a key is
 * absent; xieYiShow returns "0" instead. isLogin is derived from the stored userId.
 */
package com.elmelin.advert

import com.blankj.utilcode.util.SPUtils

object Constans {

    /**
     * 刷新
     */
    val refresh: Int = 0

    /**
     * 加载
     */
    val loadmore: Int = 1

    /**
     * 当前选择的type
     */
    var selectTypeId: String
        get() = SPUtils.getInstance().getString("selectTypeId", "")
        set(selectTypeId) {
            SPUtils.getInstance().put("selectTypeId", selectTypeId)
        }


    /**
     * 当前登录用户的id
     */
    var userId: String
        get() = SPUtils.getInstance().getString("userId", "")
        set(userId) {
            SPUtils.getInstance().put("userId", userId)
        }

    /**
     * 当前登录用户的名称
     */
    var userName: String
        get() = SPUtils.getInstance().getString("userName", "")
        set(userName) {
            SPUtils.getInstance().put("userName", userName)
        }

    /**
     * 当前登录用户的头像
     */
    var userPhoto: String
        get() = SPUtils.getInstance().getString("userPhoto", "")
        set(userPhoto) {
            SPUtils.getInstance().put("userPhoto", userPhoto)
        }

    /**
     * 当前登录用户的手机号
     */
    var userPhone: String
        get() = SPUtils.getInstance().getString("userPhone", "")
        set(userPhone) {
            SPUtils.getInstance().put("userPhone", userPhone)
        }

    /**
     * 准确率
     */
    var zhengquelv: String
        get() = SPUtils.getInstance().getString("zhengquelv", "")
        set(zhengquelv) {
            SPUtils.getInstance().put("zhengquelv", zhengquelv)
        }

    /**
     * 0为初始值
     */
    var xieYiShow: String?
        get() = SPUtils.getInstance().getString("xieYiShow", "0")
        set(xieYiShow) {
            // The getter never yields null because it falls back to "0", but assigning null here
            // throws NullPointerException through the !! before anything is stored.
            SPUtils.getInstance().put("xieYiShow", xieYiShow!!)
        }

    fun isLogin(): Boolean {
        // Login is judged by userId alone. The token is not checked, while MyApp.onCreate needs
        // both to be non-empty before it starts the socket service.
        return userId != ""
    }

    var token: String
        get() = SPUtils.getInstance().getString("token", "")
        set(Token) {
            SPUtils.getInstance().put("token", Token)
        }


}
