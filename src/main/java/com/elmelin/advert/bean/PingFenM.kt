package com.elmelin.advert.bean

/**
 * The score fields sit at the top level of the reply, beside code and msg.
 */
class PingFenM {
    var tongguolv:String?=null
    var zong:String?=null
    var yizuo:String?=null
}
