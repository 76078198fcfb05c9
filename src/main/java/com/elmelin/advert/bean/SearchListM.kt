package com.elmelin.advert.bean

class SearchListM {

    var rows = ArrayList<DataBean>()

    class DataBean {
        var id:String?=null
        var title:String?=null
        var zong:String?=null
        var type:String?=null
    }
}
