/*
 * Holds a request code for activity results and a tag string.
 */
package com.elmelin.advert.util

object ContextConstant {

    const val START_ACTIVITY_FOR_RESULT_REQUEST_CODE = 965

    const val TAG = "ResultCallbackFragment"
}
