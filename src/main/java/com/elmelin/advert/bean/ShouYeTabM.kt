package com.elmelin.advert.bean

class ShouYeTabM {

    var rows = ArrayList<DataBean>()

    class DataBean {
        var id:String?=null
        var name:String?=null
        var photo:String?=null
    }
}
