package com.elmelin.advert.bean

import java.io.Serializable

class AnswerResultM {

    var ykScore:DataBean?=null

    /**
     * Serializable because the result screen receives it as an intent extra.
     */
    class DataBean:Serializable {
        var score:String?=null
        var complete:String?=null
        var time:String?=null
        var remarks:String?=null
    }
}
