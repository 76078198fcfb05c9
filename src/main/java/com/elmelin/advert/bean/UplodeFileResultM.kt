package com.elmelin.advert.bean

class UplodeFileResultM {
    var url:String?=null
}
