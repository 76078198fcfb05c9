// Stand-in for NoHttp's RequestQueue (com.yanzhenjie.nohttp:nohttp): runs requests on worker threads over HttpURLConnection and answers on the main thread.
package com.yanzhenjie.nohttp.rest

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RequestQueue internal constructor(threadPoolSize: Int) {

    private val executor: ExecutorService = Executors.newFixedThreadPool(threadPoolSize) { task ->
        Thread(task, "NoHttp-RequestQueue").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Queues the request; `what` is handed back to every callback so a listener can tell requests apart. */
    fun <T> add(what: Int, request: Request<T>, listener: OnResponseListener<T>) {
        executor.execute {
            mainHandler.post { listener.onStart(what) }
            val response = execute(request)
            mainHandler.post {
                if (response.isSucceed()) listener.onSucceed(what, response) else listener.onFailed(what, response)
                listener.onFinish(what)
            }
        }
    }

    /** Stops the worker threads; requests not yet run are dropped. */
    fun stop() {
        executor.shutdownNow()
    }

    private fun <T> execute(request: Request<T>): Response<T> {
        var code = -1
        return try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                // No request body is written, for POST either; NoHttp sends a request's parameters
                // in it.
                connection.requestMethod = request.method.name
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                val body = ByteArrayOutputStream()
                stream?.use { it.copyTo(body) }
                val headers = connection.headerFields.filterKeys { it != null }
                Response(request, code, request.parseResponse(headers, body.toByteArray()), null)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Response(request, code, null, e)
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000
    }
}
