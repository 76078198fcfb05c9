package com.elmelin.advert.bean

class LoginResultM {

    var data:DataBean?=null

    class DataBean {
        var id:String?=null
        var userName:String?=null
        var userPhoto:String?=null
        var zhengquelv:String?=null
        var phone:String?=null
        var token:String?=null
    }
}
