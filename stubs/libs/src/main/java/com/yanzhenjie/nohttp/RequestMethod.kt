// Stand-in for NoHttp's RequestMethod (com.yanzhenjie.nohttp:nohttp): the HTTP methods a request can use.
package com.yanzhenjie.nohttp

/**
 * Only GET and POST exist here; NoHttp's RequestMethod also has PUT, DELETE, HEAD and others.
 */
enum class RequestMethod {
    GET, POST
}
