/*
 * Sets up process-wide state when the application starts. The companion stores the application
 * context, holds the bound WebSocketService, and registers default SmartRefreshLayout header and
 * footer creators. onCreate must store the context before calling startWebSocketService, because
 * that method reaches Android only through context?. calls, which do nothing while it is null.
 * startWebSocketService starts and binds the service. serviceConnection then fills
 * mWebSocketService, so webSocketService stays null until the bind completes and becomes null
 * again after a disconnect.
 */
package com.elmelin.advert

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.multidex.MultiDex
import com.elmelin.advert.websocket.WebSocketService
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.yanzhenjie.nohttp.NoHttp

class MyApp : Application() {

    companion object {
        var context: Context? = null
            private set

        var mWebSocketService: WebSocketService? = null

        /**
         * 获取连接的网络推送的service
         */
        val webSocketService: WebSocketService?
            get() {
                return mWebSocketService
            }

        val mHandler: Handler = Handler()

        val webSocketRunnable = Runnable { }

        val serviceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(
                componentName: ComponentName,
                iBinder: IBinder
            ) {
                // The cast holds because this connection is only used to bind WebSocketService,
                // whose binder hands back the running service instance.
                mWebSocketService = (iBinder as WebSocketService.JWebSocketClientBinder).getService()
                Log.d("====MyApp--", "WebSocket服务与Application成功绑定")
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                mWebSocketService = null
                Log.d("====MyApp--", "WebSocket服务与Application成功断开: --SocketService丢失")
            }
        }


        fun startWebSocketService(deviceToken: String) {
            val intent =
                Intent(context, WebSocketService::class.java)
            intent.putExtra("device_token", deviceToken)
            // From Android O on, a background app has to use startForegroundService, and the
            // platform expects that service to call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(intent)
            } else {
                context?.startService(intent)
            }
            // Binding as well as starting gives access to the service instance. BIND_AUTO_CREATE
            // creates the service if the start call has not done so yet.
            context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

            // Removing before posting leaves at most one pending run. A second call within 2000 ms
            // restarts the delay instead of queuing a second run.
            mHandler.removeCallbacks(webSocketRunnable)
            mHandler.postDelayed(webSocketRunnable, 2000)
        }

        /**
         * This runs once when the companion is first initialised, which is before any refresh
         * layout asks for a header or footer.
         */
        init {
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context: Context, layout: RefreshLayout ->
                layout.setPrimaryColorsId(
                    R.color.windowBackground,
                    android.R.color.black
                ) //全局设置主题颜色
                MaterialHeader(context)
            }
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context: Context, _: RefreshLayout ->
                ClassicsFooter(context).setDrawableSize(20f) //指定为经典Footer
            }
        }
    }

    private val DEVICE_TOKEN = "device_token"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed here so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        if (Constans.userId.isNotEmpty() && Constans.token.isNotEmpty()) {
            MyApp.startWebSocketService(DEVICE_TOKEN)
        }

        //Nohttp对网络进行访问
        NoHttp.initialize(this)
    }
}
