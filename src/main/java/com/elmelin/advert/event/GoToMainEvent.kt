/*
 * Holds a title and an id string, both mutable after construction.
 */
package com.elmelin.advert.event

class GoToMainEvent(var title:String,var id:String)
