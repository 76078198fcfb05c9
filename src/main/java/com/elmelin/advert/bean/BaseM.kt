package com.elmelin.advert.bean

/**
 * The envelope every reply carries; msg also brings back the SMS code.
 */
class BaseM {
    var code:String?=null
    var msg:String?=null
}
