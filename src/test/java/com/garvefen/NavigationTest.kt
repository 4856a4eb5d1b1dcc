/*
 * Robolectric tests for how MainActivity routes URLs: deep links and pay returns, in-page
 * navigations and popups, links opened through the bridge, file-input and camera uploads, and load
 * or SSL failures. navigate calls the installed WebViewClient's shouldOverrideUrlLoading directly.
 * A true result means the app took the URL itself; false means the web view loads it. Started
 * activities are read from the activity's shadow, and TestApp.install makes a package resolvable,
 * so branches that depend on WeChat or Alipay being installed can be exercised.
 */
package com.garvefen

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebView
import com.garvefen.TestApp.BASE
import com.garvefen.TestApp.request
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * Builds the VIEW intent the system delivers when a link is opened from outside the app.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun lastLoaded(activity: MainActivity) = TestApp.shadowWeb(activity).lastLoadedUrl

    private fun navigate(activity: MainActivity, url: String): Boolean {
        val web = TestApp.webView(activity)
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
    }

    @Test
    fun deepLinksOpenTheirRoutesWithTheOrderNumber() {
        // A cold start from the custom scheme is mapped to the site's pay-result route, keeping
        // its order number.
        val launched = TestApp.start(view("classlog://pay-result?out_trade_no=T1")).get()
        assertEquals("$BASE/pay-result?out_trade_no=T1", lastLoaded(launched))

        // An https pay-result link on the class host lands on the same route.
        val controller = TestApp.start(view("https://class.payhost.example/mobile/pay-result?out_trade_no=T2"))
        val activity = controller.get()
        assertEquals("$BASE/pay-result?out_trade_no=T2", lastLoaded(activity))
        // An order remembered through the bridge fills in the number when a later deep link
        // carries none.
        TestApp.bridge(activity).rememberPayOrder("T3")
        // newIntent delivers the link to the running activity, so the same web view must switch
        // pages.
        controller.newIntent(view("classlog://pay-result"))
        assertEquals("$BASE/pay-result?out_trade_no=T3", lastLoaded(activity))
        // Inside the page the deep link is intercepted and routed the same way. Its own order
        // number wins over the remembered one.
        assertTrue(navigate(activity, "classlog://pay-result?out_trade_no=T4"))
        assertEquals("$BASE/pay-result?out_trade_no=T4", lastLoaded(activity))
    }

    @Test
    fun everyNavigationAndPopupIsRouted() {
        val activity = TestApp.start().get()
        val shadow = shadowOf(activity)
        // Own-site pages stay in the web view. A foreign https host is swallowed, and the null
        // check below shows nothing was launched for it.
        assertFalse(navigate(activity, "$BASE/course"))
        assertTrue(navigate(activity, "https://ads.other.example/x"))
        assertNull(shadow.nextStartedActivity)

        // tel: links are handed to an outside activity with the URI unchanged.
        assertTrue(navigate(activity, "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), shadow.nextStartedActivity.data)

        TestApp.install(WeChatLaunch.PACKAGE)
        // The intent URL names another app's component. The started intent keeps only the WeChat
        // package, has no component and is marked browsable.
        assertTrue(navigate(activity, "intent://dl/scan#Intent;scheme=weixin;package=com.tencent.mm;" +
            "component=com.other.app/.Steal;end"))
        val wechat = shadow.nextStartedActivity
        assertEquals(WeChatLaunch.PACKAGE, wechat.`package`)
        assertNull(wechat.component)
        assertTrue(wechat.hasCategory(Intent.CATEGORY_BROWSABLE))

        // An .apk link on the class host starts an update download, seen through its toast.
        assertTrue(navigate(activity, "https://class.payhost.example/download/app.apk"))
        TestApp.idle()
        assertTrue(ShadowToast.showedToast("正在下载新版本..."))

        val web = TestApp.webView(activity)
        // onCreateWindow must fill the transport with a popup web view. Each popup navigation is
        // then either dropped or loaded in the main view.
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val popup = transport.webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://ads.other.example/p"))
        TestApp.idle()
        // The foreign popup URL leaves the main view on the login page.
        assertEquals("$BASE/login", lastLoaded(activity))
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$BASE/notice"))
        TestApp.idle()
        assertEquals("$BASE/notice", lastLoaded(activity))
    }

    @Test
    fun alipayStartsTheAppAndTheReturnOpensThePayResult() {
        // With the Alipay package installed, the cashier page and alipays links launch the app
        // instead of loading.
        TestApp.install("com.eg.android.AlipayGphone")
        val controller = TestApp.start()
        val activity = controller.get()
        val bridge = TestApp.bridge(activity)
        bridge.rememberPayOrder("P1")
        assertEquals("P1", bridge.peekPayOrder())
        // The cashier URL's scheme query is percent-decoded and started as the alipays link
        // itself.
        assertTrue(navigate(activity, "https://mclient.alipay.com/cashier?scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp"))
        assertEquals("alipays://platformapi/startapp", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(navigate(activity, "alipays://platformapi/startapp?appId=20000067"))
        assertEquals("alipays", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // As with WeChat, the component taken from the intent URL is dropped and the intent is
        // marked browsable.
        assertTrue(navigate(activity, "intent://platformapi/startapp#Intent;scheme=alipays;" +
            "package=com.eg.android.AlipayGphone;component=com.other.app/.Steal;end"))
        val alipay = shadowOf(activity).nextStartedActivity
        assertTrue(alipay.component == null && alipay.hasCategory(Intent.CATEGORY_BROWSABLE))

        // Time is advanced and the activity is paused and resumed, as when returning from Alipay.
        // The remembered order then opens the pay-result route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.pause().resume()
        assertEquals("$BASE/pay-result?out_trade_no=P1", lastLoaded(activity))
        bridge.clearPayOrder()
        // Clearing leaves an empty string rather than null.
        assertEquals("", bridge.peekPayOrder())
    }

    @Test
    fun withoutAlipayTheCashierStaysInTheWebView() {
        // checkActivities makes starting an unresolvable intent fail, so with Alipay absent the
        // cashier must stay in the web view.
        shadowOf(TestApp.context).checkActivities(true)
        val activity = TestApp.start().get()
        assertFalse(navigate(activity, "https://mclient.alipay.com/cashier?scheme=alipays%3A%2F%2Fplatformapi"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun wecomKfPageLoadsWithBrowserUserAgentWhenWeChatIsInstalled() {
        val kf = "https://work.weixin.qq.com/kfid/kfc123"
        // Without WeChat, the customer-service link is neither launched nor loaded, and the page
        // stays on login.
        val absent = TestApp.start().get()
        TestApp.bridge(absent).openExternal(kf)
        TestApp.idle()
        assertEquals("$BASE/login", lastLoaded(absent))

        TestApp.install(WeChatLaunch.PACKAGE)
        val activity = TestApp.start().get()
        val web = TestApp.webView(activity)
        // A user agent that contains Version/4.0, the form a stock web view sends.
        val webViewAgent = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Version/4.0 Chrome/120.0 Mobile"
        web.settings.userAgentString = webViewAgent
        TestApp.bridge(activity).openExternal(kf)
        TestApp.idle()
        assertEquals(kf, lastLoaded(activity))
        // Only the Version/4.0 token is removed for the customer-service page. The next finished
        // page load restores the original string.
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/120.0 Mobile", web.settings.userAgentString)
        shadowOf(web).webViewClient.onPageFinished(web, "$BASE/home")
        assertEquals(webViewAgent, web.settings.userAgentString)
    }

    @Test
    fun openExternalSendsWeChatAndWebLinksOutAndRefusesTheRest() {
        val activity = TestApp.start().get()
        val bridge = TestApp.bridge(activity)
        // Without WeChat, a weixin link only shows the install hint toast.
        bridge.openExternal("weixin://dl/scan")
        TestApp.idle()
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())

        TestApp.install(WeChatLaunch.PACKAGE)
        bridge.openExternal("weixin://dl/scan")
        TestApp.idle()
        val wechat = shadowOf(activity).nextStartedActivity
        // With WeChat present, the link is sent to that package unchanged.
        assertEquals(WeChatLaunch.PACKAGE to "weixin://dl/scan", wechat.`package` to wechat.dataString)

        bridge.openExternal("https://www.example.org/a")
        TestApp.idle()
        // Plain https links are handed to an outside activity as they are.
        assertEquals("https://www.example.org/a", shadowOf(activity).nextStartedActivity.dataString)

        // Other schemes such as ftp are refused with a toast and start nothing.
        bridge.openExternal("ftp://files.example/x")
        TestApp.idle()
        assertEquals("无法打开该链接", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A minimal FileChooserParams, so each case controls the mode, the single accept type and the
     * capture flag.
     */
    private class Params(
        private val mode: Int,
        private val type: String,
        private val capture: Boolean = false,
    ) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun fileInputHandsPickedFilesAndCameraPicturesToThePage() {
        val activity = TestApp.start().get()
        val web = TestApp.webView(activity)
        val chrome = shadowOf(web).webChromeClient
        var handed: List<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { handed = it?.toList() }
        // Opens the chooser, then feeds the given result back to the activity it started. handed
        // is preset to an empty list, so a null from the callback can be told apart from no call
        // at all.
        fun pick(params: Params, result: Intent?, code: Int = Activity.RESULT_OK): Intent {
            handed = listOf()
            assertTrue(chrome.onShowFileChooser(web, callback, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, code, result)
            return started.intent
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")

        // A single accept type becomes the picker intent's MIME type.
        assertEquals("image/*", pick(Params(FileChooserParams.MODE_OPEN, "image/*"), Intent().setData(a)).type)
        assertEquals(listOf(a), handed)
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // Multiple selection returns every ClipData item, in order.
        pick(Params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"), two)
        assertEquals(listOf(a, b), handed)
        // With an empty accept type, the picker is wrapped in a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, pick(Params(FileChooserParams.MODE_OPEN, ""), Intent().setData(b)).action)
        assertEquals(listOf(b), handed)
        // A cancelled pick hands null to the callback, so the page's file input is released.
        pick(Params(FileChooserParams.MODE_OPEN, "image/*"), null, Activity.RESULT_CANCELED)
        assertNull(handed)

        // Capture mode first asks for the camera permission. Granting it starts the camera, and a
        // RESULT_OK with no data hands back the FileProvider URI of a .jpg.
        assertTrue(chrome.onShowFileChooser(web, callback, Params(FileChooserParams.MODE_OPEN, "image/*", true)))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(TestApp.context).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val picture = handed!!.single()
        assertEquals("com.garvefen.fileprovider", picture.authority)
        assertTrue(picture.path!!.endsWith(".jpg"))
    }

    @Test
    fun failedOwnSiteLoadFallsBackOnceAndSslErrorsAreCancelled() {
        val activity = TestApp.start(token = "T").get()
        val web = TestApp.webView(activity)
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "connect failed"
        }
        client.onReceivedError(web, request("$BASE/home"), error)
        // The retry stays on https: a plain-http copy would hand the bridge to the network.
        assertEquals("https://www.payhost.example/mobile/home", lastLoaded(activity))
        // A second failure on another page triggers no further fallback, so the last loaded URL
        // stays the same.
        client.onReceivedError(web, request("$BASE/course"), error)
        assertEquals("https://www.payhost.example/mobile/home", lastLoaded(activity))

        var cancelled = false
        // proceed throws, so any attempt to continue past an SSL error fails the test. Only cancel
        // is allowed.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = throw AssertionError("proceeded on an SSL error")
        }
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "$BASE/home"))
        assertTrue(cancelled)
    }
}
