/*
 * Pairs an answer result string with a remark, both mutable.
 */
package com.elmelin.advert.event

class AnswerEvent(
        var answerResult: String,
        var remark: String
)
