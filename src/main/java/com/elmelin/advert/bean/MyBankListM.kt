/*
 * Serializable holder of a code, a message, and rows carrying three nullable strings.
 */
package com.elmelin.advert.bean

import java.io.Serializable

class MyBankListM:Serializable {

    var code:String?=null
    var msg:String?=null
    var rows = ArrayList<DataBean>()

    class DataBean:Serializable{
        var tId:String?=null
        var tName:String?=null
        var pName:String?=null
    }
}
