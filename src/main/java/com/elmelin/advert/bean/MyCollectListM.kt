/*
 * Serializable holder of a code, a message, and rows, each row nesting its own list of
 * QuestionListM entries.
 */
package com.elmelin.advert.bean

import java.io.Serializable

class MyCollectListM:Serializable {

    var code:String?=null
    var msg:String?=null
    var rows = ArrayList<DataBean>()


    class DataBean:Serializable {
        var titleId:String?=null
        var tktitle:String?=null
        var nums:String?=null
        var tkTitles = ArrayList<QuestionListM.DataBean>()
    }

}
