/*
 * Empty class with no fields; only its type carries meaning.
 */
package com.elmelin.advert.event

class BeiDingTwoEvent
