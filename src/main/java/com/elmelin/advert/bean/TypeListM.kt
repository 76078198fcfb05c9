package com.elmelin.advert.bean

/**
 * One node of the three-level type tree; the reply is a bare array of these, and only the leaves
 * carry parentName.
 */
class TypeListM {
    var id:String?=null
    var name:String?=null
    var parentName:String?=null
    var tkTypes = ArrayList<TypeListM>()
    // Local selection state only, never sent by the server.
    var isCheck = false
}
