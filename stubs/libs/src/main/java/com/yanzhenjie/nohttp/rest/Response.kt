// Stand-in for NoHttp's Response (com.yanzhenjie.nohttp:nohttp): the outcome of one request.
package com.yanzhenjie.nohttp.rest

class Response<T> internal constructor(
    private val request: Request<T>,
    private val responseCode: Int,
    private val result: T?,
    private val exception: Exception?
) {
    fun request(): Request<T> = request

    /** The HTTP status, or -1 when no answer came. */
    fun responseCode(): Int = responseCode

    fun isSucceed(): Boolean = exception == null

    fun get(): T? = result

    fun getException(): Exception? = exception
}
