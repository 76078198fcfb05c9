/*
 * Immutable pair of non-null account and password strings, compared by value.
 */
package com.elmelin.advert.bean

data class LoginData(

        val account:String,
        val password:String
)
