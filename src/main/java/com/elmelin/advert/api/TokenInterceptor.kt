/*
 * Adds a "token" header taken from Constans.token to each request when that value is non-empty,
 * and otherwise passes the request on unchanged. header() replaces any existing "token" header
 * instead of adding a second one.
 */
package com.elmelin.advert.api

import com.elmelin.advert.Constans

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        if (Constans.token.isNullOrEmpty()) {
            return chain.proceed(originalRequest)
        }

        val request = originalRequest.newBuilder()
                .header("token", Constans.token)
                .build()

        return chain.proceed(request)
    }
}
