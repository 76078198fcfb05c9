package com.elmelin.advert.bean

class XieYiM {

    var data:DataBean?=null

    class DataBean {
        var content:String?=null
    }
}
