// Stand-in for NoHttp's SimpleResponseListener (com.yanzhenjie.nohttp:nohttp): an OnResponseListener whose callbacks do nothing until overridden.
package com.yanzhenjie.nohttp.rest

abstract class SimpleResponseListener<T> : OnResponseListener<T> {
    override fun onStart(what: Int) {}

    override fun onSucceed(what: Int, response: Response<T>) {}

    override fun onFailed(what: Int, response: Response<T>) {}

    override fun onFinish(what: Int) {}
}
