package com.elmelin.advert.bean

class NoteM {

    var data:DataBean?=null

    class DataBean {
        var content:String?=null
    }
}
