package com.elmelin.advert.bean

class BannerM {

    var rows = ArrayList<DataBean>()

    class DataBean {
        var photo:String?=null
        var url:String?=null
        var title:String?=null
    }
}
