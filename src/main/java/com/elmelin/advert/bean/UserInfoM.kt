package com.elmelin.advert.bean

class UserInfoM {

    var data:DataBean?=null

    class DataBean {
        var id:String?=null
        var userName:String?=null
        var userPhoto:String?=null
        var zhengquelv:String?=null
        var phone:String?=null
        // Comma-separated ids of the activated types, e.g. "3,7".
        var tids = ""
    }
}
