/*
 * Both calls build the same explicit Intent, so stop reaches exactly the service that start
 * launched.
 */
package com.garvefen.sse

import android.content.Context
import android.content.Intent

/** Starts and stops the app's [SseService]. */
object SseServiceHelper {
    fun start(context: Context) {
        context.startService(Intent(context, SseService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, SseService::class.java))
    }
}
