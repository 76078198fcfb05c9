package com.elmelin.advert.bean

class ZiXunM {

    var rows = ArrayList<DataBean>()

    class DataBean {
        var id:String?=null
        var title:String?=null
        var photo:String?=null
        var nums:String?=null
        var createTime:String?=null
    }
}
