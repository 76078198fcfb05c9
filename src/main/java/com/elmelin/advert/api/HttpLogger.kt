/*
 * Sends each line from HttpLoggingInterceptor to Logcat at debug level, under the tag
 * "HttpLogInfo".
 */
package com.elmelin.advert.api

import android.util.Log

import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.d("HttpLogInfo", message)
    }
}
