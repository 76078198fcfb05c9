/*
 * Serializable holder for question lists: a code, a message, a number, an optional ScoreBean and
 * two lists of DataBean. Each DataBean nests answer entries as DataBeanBean, an optional further
 * DataBean in tkTitle and an optional Records. Every nested class implements Serializable, since
 * Java serialization requires it of each object it reaches.
 */
package com.elmelin.advert.bean

import java.io.Serializable

class QuestionListM:Serializable {
    var code:String?=null
    var msg:String?=null
    var number = 0
    var score:ScoreBean?=null
    var rows = ArrayList<DataBean>()
    /**
     * Same element type as rows; both lists start empty rather than null.
     */
    var data = ArrayList<DataBean>()

    class DataBean:Serializable {
        var id:String?=null
        var title:String?=null
        var zhengque:String?=null
        var colStutas:String?=null
        var jiexi:String?=null
        var titleTypeId:String?=null
        var titleTypeName:String?=null
        // Starts as the string "0" rather than null.
        var answerResult = "0"
        var position = 0
        var lastData:String?=null
        var tkAnswers = ArrayList<DataBeanBean>()
        // Self-referencing type, so one DataBean can nest another to any depth.
        var tkTitle:DataBean?=null
        var ykAnswerRecords:Records?=null

        class Records:Serializable {
            var complete = "0"//等于零说明没有练习过
            var titleId = ""
            var remarks = ""//存的选项
        }


        class DataBeanBean:Serializable {
            var type:String?=null
            var answerContent:String?=null
            var answerType:String?=null
            var isCheck = false
            var questionType = "1"
            var remarks = ""
            var complete = ""
        }
    }

    class ScoreBean:Serializable{
        var searchValue:String?=null
        var createBy:String?=null
        var createTime:String?=null
        var updateBy:String?=null
        var updateTime:String?=null
        var remark:String?=null
        var params:Any?=null
        var id:String?=null
        var titleIds:String?=null
        var choiceAnswers:String?=null
        var score:String?=null
        var userId:String?=null
        var complete:String?=null
        var remarks:String?=null
        var time:String?=null
        var tkId:String?=null
        var tkAnswerRecords:String?=null
        var amount:String?=null
    }
}
