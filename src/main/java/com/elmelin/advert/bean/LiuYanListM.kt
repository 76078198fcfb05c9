package com.elmelin.advert.bean

import java.io.Serializable

class LiuYanListM {

    var rows = ArrayList<DataBean>()

    /**
     * Serializable so one message can pass to the detail screen.
     */
    class DataBean:Serializable {
        var id:String?=null
        var content:String?=null
        var photos:String?=null
        var userPhoto:String?=null
        var createTime:String?=null
        var status:String?=null
        var huifu:String?=null
        var huifuTime:String?=null
    }
}
