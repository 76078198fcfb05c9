// Stand-in for NoHttp's Request (com.yanzhenjie.nohttp:nohttp): one HTTP request and the parsing of its answer into T.
package com.yanzhenjie.nohttp.rest

import com.yanzhenjie.nohttp.RequestMethod

abstract class Request<T> @JvmOverloads constructor(
    val url: String,
    val method: RequestMethod = RequestMethod.GET
) {
    /** Turns the answer's headers and body into the result; called off the main thread. */
    abstract fun parseResponse(headers: Map<String, List<String>>, body: ByteArray): T
}
