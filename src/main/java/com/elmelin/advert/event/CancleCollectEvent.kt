package com.elmelin.advert.event

/**
 * Event carrying the position of the question that left the list.
 */
class CancleCollectEvent(var position: Int)
