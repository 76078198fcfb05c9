package com.elmelin.advert.bean

class ZiXunDetailM {

    var data:DataBean?=null

    class DataBean {
        var title:String?=null
        var content:String?=null
        var nums:String?=null
        var createTime:String?=null
    }
}
