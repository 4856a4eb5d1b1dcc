package com.garvefen

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.garvefen.bridge.JsBridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts the app as Android does, with consent given, and reads what its WebView shows. */
object TestApp {
    const val BASE = "https://class.payhost.example/mobile"

    val context get() = RuntimeEnvironment.getApplication()

    fun start(intent: Intent? = null, token: String = ""): ActivityController<MainActivity> {
        PrivacyConsent.agree(context)
        if (token.isNotEmpty()) JsBridge(context).saveToken(token)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun webView(activity: android.app.Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun shadowWeb(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))

    fun bridge(activity: MainActivity): JsBridge =
        shadowWeb(activity).getJavascriptInterface("AndroidBridge") as JsBridge

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
