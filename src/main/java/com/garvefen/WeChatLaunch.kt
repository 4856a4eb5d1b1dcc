/*
 * Hands weixin: and intent: links to the WeChat app, but only when that package is installed and
 * the activity is not finishing. Both paths pin the intent to WeChat's package, require the
 * browsable category and start it in a new task. Every failure, including a malformed URI or no
 * matching activity, returns false instead of throwing.
 */
package com.garvefen

import android.app.Activity
import android.content.Intent
import android.net.Uri

object WeChatLaunch {
    const val PACKAGE = "com.tencent.mm"

    /**
     * Looks up the package info; any exception, including package not found, counts as not
     * installed.
     */
    fun isInstalled(activity: Activity): Boolean =
        try {
            activity.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (_: Exception) {
            false
        }

    fun openScheme(activity: Activity, url: String): Boolean {
        if (activity.isFinishing) return false
        val trimmed = url.trim()
        if (trimmed.isEmpty() || !isInstalled(activity)) return false
        return when {
            trimmed.startsWith("intent:", ignoreCase = true) -> {
                try {
                    val intent = Intent.parseUri(trimmed, Intent.URI_INTENT_SCHEME)
                    // A named component would win over the package: drop it, so that pinning the
                    // package sends the parsed intent only to WeChat, and only to its activities
                    // that accept links from a browser.
                    intent.component = null
                    // A selector would stand in for this intent during resolution, so it is
                    // cleared too.
                    intent.selector = null
                    intent.setPackage(PACKAGE)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    true
                } catch (_: Exception) {
                    false
                }
            }
            // Any other scheme returns false without starting anything.
            trimmed.startsWith("weixin:", ignoreCase = true) -> startWeChat(activity, trimmed)
            else -> false
        }
    }

    private fun startWeChat(activity: Activity, data: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data)).apply {
                setPackage(PACKAGE)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
