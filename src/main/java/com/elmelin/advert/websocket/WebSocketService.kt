/*
 * Keeps a push connection for the logged-in user inside a foreground service. Every start command
 * posts the ongoing notification. Unless a client already exists, it then opens a WebSocket and
 * re-posts each text message on the default EventBus as a WebSocketEvent. Binding returns the
 * service itself, so a caller can run closeConnect(), after which the next start connects anew.
 */
package com.elmelin.advert.websocket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import org.greenrobot.eventbus.EventBus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

/**
 * 前台服务：用当前登录用户连接推送WebSocket，收到推送时发出WebSocketEvent。
 * MyApp先启动再绑定，绑定拿到的是JWebSocketClientBinder。
 */
class WebSocketService : Service() {

    private val mBinder = JWebSocketClientBinder()
    /**
     * Null until connect() runs and again after closeConnect(); onStartCommand takes null as the
     * sign to open a connection.
     */
    private var client: WebSocketClient? = null

    inner class JWebSocketClientBinder : Binder() {
        fun getService(): WebSocketService = this@WebSocketService
    }

    override fun onBind(intent: Intent?): IBinder = mBinder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground()
        // 已连接时不重复连接
        if (client == null) {
            connect()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startForeground() {
        val channelId = "websocket"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "消息推送", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("消息推送服务运行中")
            .build()
        // Id 1 is non-zero, as startForeground requires, and each repeated start re-posts this one
        // notification instead of adding another.
        startForeground(1, notification)
    }

    private fun connect() {
        // The base comes from the tiku.wsUrl property when set, and the user id is appended as is,
        // so a base ending in "/" with id 42 gives a path ending "/42".
        val uri = URI(System.getProperty("tiku.wsUrl", "ws://app-server.example/tiku/websocket/") + Constans.userId)
        client = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                Log.d("====WebSocketService--", "连接成功")
            }

            override fun onMessage(message: String?) {
                Log.d("====WebSocketService--", "收到推送：$message")
                // Runs on the client's own connection thread, not the main thread; a null message
                // is posted as an empty string.
                EventBus.getDefault().post(WebSocketEvent(message ?: ""))
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.d("====WebSocketService--", "连接关闭：$reason")
            }

            override fun onError(ex: Exception?) {
                ex?.printStackTrace()
            }
        }
        // Returns at once; the handshake finishes later and onOpen logs it, which is why
        // AppTest.hostServices polls isOpen.
        client!!.connect()
    }

    /**
     * 断开连接
     */
    fun closeConnect() {
        client?.close()
        client = null
    }

    override fun onDestroy() {
        closeConnect()
        super.onDestroy()
    }
}
