// Stand-in for NoHttp (com.yanzhenjie.nohttp:nohttp): set-up once per app and the factory of request queues.
package com.yanzhenjie.nohttp

import android.content.Context
import com.yanzhenjie.nohttp.rest.RequestQueue

object NoHttp {
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /** A queue that runs three requests at a time. */
    @JvmStatic
    fun newRequestQueue(): RequestQueue {
        checkNotNull(context) { "Please invoke NoHttp.initialize(Context) in Application#onCreate()" }
        return RequestQueue(3)
    }
}
