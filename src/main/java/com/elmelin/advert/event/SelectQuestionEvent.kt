package com.elmelin.advert.event

/**
 * Event carrying the position of the picked question.
 */
class SelectQuestionEvent(var position: Int)
