/*
 * Runs a background service that opens one server-sent-events stream, authorized with the token
 * that JsBridge has stored, and posts the data of every received event as a notification of its
 * own. The listener uses the NotificationManager and channel set up in connect. A repeated start
 * while a stream is open does nothing. onDestroy cancels the stream. With no stored token, the
 * service stops itself before any request is made.
 */
package com.garvefen.sse

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.garvefen.R
import com.garvefen.bridge.JsBridge
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/** 用保存的 token 连接站点的 SSE 推送，每条消息显示为一条通知 */
class SseService : Service() {

    private var eventSource: EventSource? = null
    /**
     * Starts at 1 and rises once per event. Because each message gets a fresh id, it adds a
     * notification instead of replacing the previous one.
     */
    private val notificationId = AtomicInteger(1)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The null check keeps a repeated startService from opening a second stream next to the
        // first.
        if (eventSource == null) connect()
        return START_NOT_STICKY
    }

    private fun connect() {
        val token = JsBridge(this).getToken()
        // There is nothing to authorize with, so the service ends without contacting the server.
        if (token.isEmpty()) {
            stopSelf()
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val request = Request.Builder()
            .url(getString(R.string.sse_url))
            .header("Authorization", "Bearer $token")
            .build()
        eventSource = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                val notification = Notification.Builder(this@SseService, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(data)
                    .build()
                // The manager captured in connect posts the notification, and getAndIncrement
                // hands each event a distinct id.
                manager.notify(notificationId.getAndIncrement(), notification)
            }
        })
    }

    override fun onDestroy() {
        // Cancelling closes the stream, so no events are posted once the service is gone. Clearing
        // the field lets a later start connect again.
        eventSource?.cancel()
        eventSource = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "sse"
        /**
         * A read timeout of 0 disables the timeout, so a stream that stays quiet is never dropped
         * for silence.
         */
        private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
    }
}
