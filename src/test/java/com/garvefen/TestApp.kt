/*
 * Test helper that prepares the Robolectric app and reaches into its WebView. start() records
 * consent and an optional token before building MainActivity, so both are in place when it is
 * created. The other helpers find the WebView and its "AndroidBridge" interface, fake installed
 * apps and navigation requests, route http through a mock server, and pump the main looper.
 */
package com.garvefen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.garvefen.bridge.JsBridge
import okhttp3.mockwebserver.MockWebServer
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
        // The default empty token skips saving, so the activity starts without one.
        if (token.isNotEmpty()) JsBridge(context).saveToken(token)
        // setup() drives the activity through its creation lifecycle, which is why consent and
        // token are written first.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Assumes the WebView is the first child of the content frame; the cast throws otherwise.
     */
    fun webView(activity: android.app.Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun shadowWeb(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))

    fun bridge(activity: MainActivity): JsBridge =
        shadowWeb(activity).getJavascriptInterface("AndroidBridge") as JsBridge

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Installs another app (WeChat, Alipay) with one activity that takes [filters]. */
    fun install(pkg: String, vararg filters: IntentFilter) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val main = ComponentName(pkg, "$pkg.Main")
        // Adding the activity only if absent lets the same package be installed twice without a
        // duplicate component.
        pm.addActivityIfNotPresent(main)
        filters.forEach { pm.addIntentFilterForActivity(main, it) }
    }

    /** What the WebView hands its client for a navigation. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Serves plain-http requests for the class site's hosts from [server], as their proxy. */
    fun proxyTo(server: MockWebServer) {
        // These are JVM-wide system properties and nothing here clears them.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    /** Runs the main looper until [done] holds (background downloads post back to it). */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // With a 5000 ms deadline and 20 ms sleeps this polls at most about 250 times, and it
        // returns silently on timeout.
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        // A last idle runs anything posted after the final check.
        idle()
    }
}
