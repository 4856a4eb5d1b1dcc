/*
 * Hosts the app's web front end in a single WebView, created only after the user accepts a privacy
 * dialog, and sends every navigation the page attempts through handleExternalOrBlocked. That
 * method either lets the WebView load the URL, rewrites it to an H5 route, installs an APK or
 * hands it to another app. File inputs on web pages are served by Activity Result launchers that
 * all finish by passing a result to the one stored filePathCallback and then clearing it. A
 * payment launch sets waitingAlipayReturn and a timestamp that onResume reads to open the
 * pay-result page. JsBridge's static hooks are set in startApp and cleared in onDestroy, and
 * onStart and onStop start and stop the SSE service.
 */
package com.garvefen

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.print.PrintManager
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.garvefen.bridge.JsBridge
import com.garvefen.sse.SseServiceHelper
import java.io.File

/**
 * Implements JsBridge.SseStarter so the bridge can call startSse on the live activity through the
 * static sseStarter hook set in startApp.
 */
class MainActivity : AppCompatActivity(), JsBridge.SseStarter {

    /**
     * Null until startApp runs, and set back to null when the render process dies and in
     * onDestroy. startApp uses a non-null value to tell that it has already run, and most methods
     * return early while it is null.
     */
    private var webView: WebView? = null
    /**
     * Pending callback for the page's file input. Every path reads it, clears it and then
     * delivers, so it is invoked at most once; a new chooser request first cancels any older one
     * with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Used for single-file requests with a specific MIME type. If the user cancels, the null uri
     * becomes a null array, which tells the page that nothing was chosen.
     */
    private val singleContentLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            deliverFileChooserResult(uri?.let { arrayOf(it) })
        }

    /**
     * Used whenever the page asks for multiple files, whatever the accept type. A null list is
     * passed on as a null array.
     */
    private val multipleContentLauncher =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri>? ->
            deliverFileChooserResult(uris?.toTypedArray())
        }

    private val legacyFileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliverFileChooserResult(parseLegacyChooserResult(result.resultCode, result.data))
        }

    /**
     * Where the current photo is written; it is set just before cameraLauncher runs and cleared
     * once its result arrives.
     */
    private var cameraImageUri: Uri? = null
    /**
     * TakePicture reports only success or failure, so on success this returns the file Uri that
     * launchCameraIntent created itself.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            val callback = filePathCallback
            // The field is cleared before delivering, so a chooser opened from inside the callback
            // cannot pick up this spent callback.
            filePathCallback = null
            if (callback == null) return@registerForActivityResult
            val uri = cameraImageUri
            if (success && uri != null) {
                callback.onReceiveValue(arrayOf(uri))
            } else {
                callback.onReceiveValue(null)
            }
            cameraImageUri = null
        }

    /**
     * Records that a camera capture is waiting on the permission prompt, so the result handler
     * knows whether to go on with it.
     */
    private var pendingCameraAfterPermission = false
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            if (granted && pendingCameraAfterPermission) {
                pendingCameraAfterPermission = false
                launchCameraIntent()
            } else {
                pendingCameraAfterPermission = false
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }

    /**
     * Launched only from startSse on API 33 and above, when POST_NOTIFICATIONS is not yet granted.
     * A denial only logs and skips the SSE service.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            if (granted) {
                SseServiceHelper.start(this)
            } else {
                Log.w(TAG, "notification permission denied, skip SSE service")
            }
        }

    /**
     * Set when a payment app is launched and cleared when the user returns through a deep link or
     * the launch fails. The timestamp uses elapsedRealtime, so changes to the wall clock do not
     * affect the delay check in onResume.
     */
    private var waitingAlipayReturn = false
    private var alipayOpenedAt = 0L
    /**
     * User agent saved before the first customer-service page changes it, so it can be put back
     * later.
     */
    private var originalUserAgent: String? = null
    /**
     * Limits loadFallback to one redirect per activity instance, so a failing fallback host cannot
     * start a reload loop.
     */
    private var fallbackUsed = false

    private fun deliverFileChooserResult(uris: Array<Uri>?) {
        val callback = filePathCallback
        filePathCallback = null
        callback?.onReceiveValue(uris)
    }

    /**
     * Multiple picks arrive in clipData and a single pick in data, so clipData is checked first.
     * Three picked files give an array of three, one pick without clipData gives an array of one,
     * and a cancel or missing data gives null.
     */
    private fun parseLegacyChooserResult(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != RESULT_OK || data == null) return null
        val clip = data.clipData
        if (clip != null && clip.itemCount > 0) {
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
        val single = data.data ?: return null
        return arrayOf(single)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before startApp, so no WebView or bridge exists until consent; the dialog's
        // agree button calls startApp later in this same activity.
        if (!PrivacyConsent.isAgreed(this)) {
            showPrivacyConsent()
            return
        }
        startApp()
    }

    /**
     * Shows a blank white screen behind a dialog that cannot be cancelled. The only ways out are
     * agreeing, which records consent and starts the app, or disagreeing, which finishes the
     * activity and removes the task.
     */
    private fun showPrivacyConsent() {
        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        setContentView(container)

        val message = SpannableString(getString(R.string.privacy_dialog_message))
        bindPolicyLink(
            message,
            getString(R.string.privacy_dialog_privacy_link),
            getString(R.string.privacy_policy_url),
            getString(R.string.privacy_dialog_privacy_title),
        )
        bindPolicyLink(
            message,
            getString(R.string.privacy_dialog_terms_link),
            getString(R.string.terms_url),
            getString(R.string.privacy_dialog_terms_title),
        )

        val view = layoutInflater.inflate(R.layout.dialog_privacy, null)
        val messageView = view.findViewById<TextView>(R.id.privacy_message)
        messageView.text = message
        // Without LinkMovementMethod, taps on the ClickableSpans are not dispatched. The
        // transparent highlight hides the colour shown while a link is pressed.
        messageView.movementMethod = LinkMovementMethod.getInstance()
        messageView.highlightColor = android.graphics.Color.TRANSPARENT

        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_dialog_title)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ ->
                PrivacyConsent.agree(this)
                startApp()
            }
            .setNegativeButton(R.string.privacy_disagree) { _, _ ->
                finishAndRemoveTask()
            }
            .show()
    }

    /**
     * Makes the first occurrence of label in the message clickable, opening PolicyActivity with
     * the given url and title. If the label is missing, the message is left as it is. A label of
     * length 4 at index 10 gets a span over 10 to 14.
     */
    private fun bindPolicyLink(
        message: SpannableString,
        label: String,
        url: String,
        title: String,
    ) {
        val start = message.indexOf(label)
        if (start < 0) return
        message.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@MainActivity, PolicyActivity::class.java).apply {
                        putExtra(PolicyActivity.EXTRA_URL, url)
                        putExtra(PolicyActivity.EXTRA_TITLE, title)
                    })
                }

                // Forces an underline and a fixed opaque blue colour, whatever the theme's link
                // colour is.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.color = 0xFF2E74B5.toInt()
                }
            },
            start,
            start + label.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    private fun startApp() {
        // Guards against building a second WebView and registering the bridge hooks twice.
        if (webView != null) return
        // These hooks are static on JsBridge and point back at this activity, so onDestroy must
        // clear them.
        JsBridge.sseStarter = this
        JsBridge.printStarter = object : JsBridge.PrintStarter {
            override fun print() {
                // Prints whatever page the WebView shows at the moment the bridge calls it, and
                // does nothing once the WebView has gone.
                val wv = webView ?: return
                val pm = getSystemService(PRINT_SERVICE) as PrintManager
                val adapter = wv.createPrintDocumentAdapter("StudyPlan")
                pm.print("", adapter, null)
            }
        }
        JsBridge.kfStarter = object : JsBridge.KfStarter {
            override fun openKf(url: String) {
                openWecomKfPage(url)
            }
        }

        webView = WebView(this).also { view ->
            setContentView(view)
            view.settings.apply {
                @Suppress("SetJavaScriptEnabled")
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Blocks http subresources on https pages.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                allowFileAccess = true
                allowContentAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                // Together with the line above, this routes window.open and target links to
                // onCreateWindow instead of silently replacing the current page.
                setSupportMultipleWindows(true)
            }
            // Exposed to page scripts as AndroidBridge; onDestroy removes it by the same name.
            view.addJavascriptInterface(JsBridge(this), "AndroidBridge")
            view.webViewClient = object : WebViewClient() {
                // Returning true tells the system the app has dealt with the crash, so the process
                // is not killed. The WebView is destroyed and nulled before recreate, so the new
                // instance's startApp builds a fresh one.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    Log.e(TAG, "WebView render process gone, didCrash=${detail.didCrash()}")
                    webView?.destroy()
                    webView = null
                    recreate()
                    return true
                }

                // Returning true means this code handled the URL; false lets the WebView load it.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url ?: return false
                    return handleExternalOrBlocked(view, url)
                }

                // The older string overload applies the same routing as the request-based one.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    handleExternalOrBlocked(view, Uri.parse(url))

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError,
                ) {
                    // Cancelling makes the load fail instead of going ahead with a bad
                    // certificate, and that failure may in turn reach onReceivedError.
                    handler.cancel()
                    Log.w(TAG, "ssl error ${error.primaryError} for ${error.url}")
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only failures of the main page trigger the fallback; failed images, scripts
                    // and iframes are ignored.
                    if (request.isForMainFrame) {
                        loadFallback(view, request.url?.toString())
                    }
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Gives each finished page a chance to put back the user agent that
                    // openWecomKfPage changed.
                    restoreUserAgentIfOwnSite(url)
                }
            }
            view.webChromeClient = object : WebChromeClient() {
                // The popup is never shown. A throwaway WebView takes its first navigation, which
                // is routed through handleExternalOrBlocked and, if not handled there, loaded in
                // the opener instead; the temporary view is then destroyed.
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message,
                ): Boolean {
                    val temp = WebView(view.context)
                    temp.webViewClient = object : WebViewClient() {
                        private fun intercept(url: String): Boolean {
                            // Posting to the main looper defers the load and the destroy until
                            // this callback has returned, so the temporary WebView is not
                            // destroyed from inside its own callback.
                            Handler(Looper.getMainLooper()).post {
                                if (!handleExternalOrBlocked(view, Uri.parse(url))) {
                                    view.loadUrl(url)
                                }
                                temp.destroy()
                            }
                            return true
                        }

                        override fun shouldOverrideUrlLoading(
                            v: WebView,
                            request: WebResourceRequest,
                        ): Boolean = intercept(request.url.toString())

                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean =
                            intercept(url)
                    }
                    (resultMsg.obj as WebView.WebViewTransport).webView = temp
                    resultMsg.sendToTarget()
                    return true
                }

                // Returning true promises the page that the stored callback will be invoked later.
                // On false it is delivered at once, here with null.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // A new request first cancels any chooser still pending.
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = filePathCallback
                    // A capture request goes straight to the camera and skips the content pickers.
                    if (fileChooserParams?.isCaptureEnabled == true) {
                        return launchCameraCapture()
                    }
                    val mimeType = fileChooserParams?.acceptTypes
                        ?.firstOrNull { it.isNotBlank() }
                        ?: "*/*"
                    return try {
                        if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            multipleContentLauncher.launch(mimeType)
                        } else if (mimeType == "*/*") {
                            val chooserIntent =
                                fileChooserParams?.createIntent()
                                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                        type = mimeType
                                    }
                            legacyFileChooserLauncher.launch(
                                Intent.createChooser(chooserIntent, ""),
                            )
                        } else {
                            singleContentLauncher.launch(mimeType)
                        }
                        true
                    } catch (e: ActivityNotFoundException) {
                        Log.e(TAG, "no file chooser activity", e)
                        deliverFileChooserResult(null)
                        false
                    }
                }
            }
        }

        val baseUrl = getString(R.string.h5_base_url)
        val loggedIn = JsBridge(this).getToken().isNotEmpty()
        // A stored token selects the home route and its absence the login route. A matching deep
        // link in the launching intent takes priority over both.
        val startUrl = baseUrl + if (loggedIn) "/home" else "/login"
        if (!loadFromIntent(intent)) {
            webView!!.loadUrl(startUrl)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads. An intent that is not a recognised
        // deep link leaves the current page in place.
        setIntent(intent)
        loadFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        JsBridge.resumePendingInstall(this)
        // Opens the pay-result page only when the user comes back more than 600 ms after the
        // payment launch, so a resume that follows right after launching is ignored. The flag is
        // cleared first, so this happens once per launch.
        if (waitingAlipayReturn && SystemClock.elapsedRealtime() - alipayOpenedAt > 600) {
            waitingAlipayReturn = false
            openPayResultPage()
        }
    }

    /**
     * Needs WeChatLaunch.isInstalled; otherwise it shows a toast and keeps the current page. The
     * original user agent is captured only once, so repeated calls never save an already changed
     * string.
     */
    private fun openWecomKfPage(url: String) {
        val view = webView ?: return
        if (!WeChatLaunch.isInstalled(this)) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        if (originalUserAgent == null) {
            originalUserAgent = view.settings.userAgentString
        }
        view.settings.userAgentString = browserUserAgent(originalUserAgent!!)
        view.loadUrl(url)
    }

    /**
     * Does nothing until openWecomKfPage has saved a user agent. It keeps the changed agent while
     * PayNav.isWecomKfPage matches, and puts the saved one back only after a page on a PayNav
     * allowed host finishes loading; other hosts keep the changed agent.
     */
    private fun restoreUserAgentIfOwnSite(url: String?) {
        val browser = originalUserAgent ?: return
        val view = webView ?: return
        if (PayNav.isWecomKfPage(url.orEmpty())) return
        val host = Uri.parse(url.orEmpty()).host.orEmpty().lowercase()
        if (PayNav.isAllowedHost(host)) {
            view.settings.userAgentString = browser
        }
    }

    /**
     * Builds the customer-service user agent from the saved one by string removal, including the
     * "Version/4.0 " token.
     */
    private fun browserUserAgent(ua: String): String =
        ua.replace("", "").replace("Version/4.0 ", "")

    /**
     * Returns true only when it loaded something: the intent carries a data Uri, the WebView
     * exists, and the Uri uses the classlog scheme or passes PayNav.isPayResultHttps. Clearing the
     * payment flag stops onResume from loading the result page a second time.
     */
    private fun loadFromIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        val view = webView ?: return false
        val url = uri.toString()
        if (!uri.scheme.equals("classlog", ignoreCase = true) && !PayNav.isPayResultHttps(url)) {
            return false
        }
        waitingAlipayReturn = false
        view.loadUrl(h5UrlForDeepLink(uri))
        return true
    }

    private fun h5UrlForDeepLink(uri: Uri): String {
        val base = getString(R.string.h5_base_url).trimEnd(*charArrayOf())
        val tradeNo = uri.getQueryParameter("out_trade_no").orEmpty()
        val isPayResult = (uri.scheme.equals("classlog", ignoreCase = true) &&
            uri.host.equals("pay-result", ignoreCase = true)) ||
            PayNav.isPayResultHttps(uri.toString())
        val route = if (isPayResult) {
            "/pay-result"
        } else if (uri.scheme.equals("classlog", ignoreCase = true)) {
            uri.path?.takeIf { it.isNotBlank() && it != "/" } ?: "/home"
        } else {
            uri.path?.substringAfter("/mobile", "")?.takeIf { it.isNotBlank() } ?: "/home"
        }
        val orderNo = tradeNo.ifEmpty { JsBridge(this).peekPayOrder() }
        return if (orderNo.isNotEmpty()) {
            "$base$route?out_trade_no=${Uri.encode(orderNo)}"
        } else {
            "$base$route"
        }
    }

    /**
     * Returns true when handled here. APK paths on allowed hosts are passed to installApk before
     * PayNav classifies the URL. The OPEN_EXTERNAL branch returns true even when no app could open
     * the URL, so the WebView never tries to load it.
     */
    private fun handleExternalOrBlocked(view: WebView, uri: Uri): Boolean {
        val url = uri.toString()
        val host = uri.host.orEmpty().lowercase()
        val path = uri.path.orEmpty().lowercase()
        if (path.endsWith(".apk") && PayNav.isAllowedHost(host)) {
            JsBridge(this).installApk(url)
            return true
        }
        when (PayNav.kind(url)) {
            PayNav.Kind.BLOCK -> {
                Log.w(TAG, "block external url $uri")
                return true
            }
            PayNav.Kind.APP_DEEP_LINK -> {
                view.loadUrl(h5UrlForDeepLink(uri))
                return true
            }
            PayNav.Kind.LAUNCH_ALIPAY -> return launchAlipay(view, uri)
            PayNav.Kind.OPEN_EXTERNAL -> {
                if (PayNav.isWeChatOpenUrl(url)) {
                    if (!WeChatLaunch.openScheme(this, url)) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {
                    }
                }
                return true
            }
            PayNav.Kind.LOAD_WEBVIEW -> return false
        }
    }

    /**
     * intent: URLs are passed to handleIntentUri. If the launch fails after a scheme was extracted
     * from a web URL, false lets the WebView load the original page. If the URL itself was the
     * target, true stops the WebView from trying to load it.
     */
    private fun launchAlipay(view: WebView, uri: Uri): Boolean {
        val url = uri.toString()
        val launchUri = PayNav.extractAlipayScheme(url)
        if (uri.scheme.equals("intent", ignoreCase = true)) {
            return handleIntentUri(view, uri)
        }
        val target = if (launchUri != null) Uri.parse(launchUri) else uri
        // Set before startActivity so the onResume that follows the user's return sees it.
        waitingAlipayReturn = true
        alipayOpenedAt = SystemClock.elapsedRealtime()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Log.w(TAG, "alipay app not installed, keep cashier in webview")
            waitingAlipayReturn = false
            return launchUri == null
        }
        return true
    }

    /**
     * Parses an intent: URL. Every branch except a failed payment launch returns true, including
     * parse errors and unknown schemes, so intent URLs are never loaded in the WebView.
     */
    private fun handleIntentUri(view: WebView, uri: Uri): Boolean {
        return try {
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            // Web content must not address explicit components of any app
            intent.component = null
            // The selector is cleared as well, because the system resolves the selector instead of
            // the intent when one is set.
            intent.selector = null
            // BROWSABLE limits resolution to activities that declare they accept links from
            // browsers.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            val pkg = intent.`package` ?: ""
            val scheme = intent.scheme.orEmpty().lowercase()
            if (PayNav.isAlipayScheme(scheme) || pkg.contains("alipay", ignoreCase = true)) {
                waitingAlipayReturn = true
                alipayOpenedAt = SystemClock.elapsedRealtime()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                    true
                } catch (_: Exception) {
                    waitingAlipayReturn = false
                    Log.w(TAG, "alipay intent failed, keep cashier in webview")
                    false
                }
            } else if (scheme == "weixin" || pkg.equals(WeChatLaunch.PACKAGE, ignoreCase = true)) {
                // Pinning the package means only that app can receive the intent, whatever the
                // page's URL named.
                intent.`package` = WeChatLaunch.PACKAGE
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                }
                true
            } else if (scheme == "classlog") {
                // A classlog intent with no data is treated as the pay-result link.
                val data = intent.data ?: Uri.parse("classlog://pay-result")
                view.loadUrl(h5UrlForDeepLink(data))
                true
            } else {
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "intent url parse failed", e)
            true
        }
    }

    /**
     * Skips the load when the page is already a pay-result page, so a return does not reload it.
     * With a stored order A1 the target is base/pay-result?out_trade_no=A1.
     */
    private fun openPayResultPage() {
        val view = webView ?: return
        if (view.url.orEmpty().contains("/pay-result")) return
        val tradeNo = JsBridge(this).peekPayOrder()
        val base = getString(R.string.h5_base_url).trimEnd(*charArrayOf())
        val target = if (tradeNo.isNotEmpty()) {
            "$base/pay-result?out_trade_no=${Uri.encode(tradeNo)}"
        } else {
            "$base/pay-result"
        }
        view.loadUrl(target)
    }

    /**
     * Only URLs under the base URL or the two hardcoded site origins are redirected, and only
     * once. A failed base/home goes to the fallback plus /home, the "/mobile" prefix is stripped
     * on the first origin, the other origin maps to /login, and a path without a leading slash
     * gets one.
     */
    private fun loadFallback(view: WebView, failedUrl: String?) {
        if (fallbackUsed) return
        val base = getString(R.string.h5_base_url).trimEnd(*charArrayOf())
        val fallback = getString(R.string.h5_fallback_url).trimEnd(*charArrayOf())
        val url = failedUrl ?: view.url ?: ""
        if (!url.startsWith("https://class.studyapp.example") &&
            !url.startsWith("https://www.studyapp.example") &&
            !url.startsWith(base)
        ) {
            return
        }
        // Set before loading, so if the fallback also fails the next error returns early.
        fallbackUsed = true
        val path = when {
            url.startsWith(base) -> url.removePrefix(base)
            url.startsWith("https://class.studyapp.example/mobile") ->
                url.removePrefix("https://class.studyapp.example/mobile")
            url.startsWith("https://class.studyapp.example") ->
                url.removePrefix("https://class.studyapp.example")
            else -> "/login"
        }
        val target = fallback + if (path.startsWith("/")) path else "/$path"
        Log.w(TAG, "load fallback $target")
        view.loadUrl(target)
    }

    /**
     * Without the permission it asks and returns true; the chooser callback stays pending until
     * the permission result either opens the camera or cancels it.
     */
    private fun launchCameraCapture(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingCameraAfterPermission = true
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return true
        }
        return launchCameraIntent()
    }

    /**
     * Writes to a timestamped file in cacheDir. The authority has to match a FileProvider declared
     * with that name, otherwise getUriForFile throws and the chooser is cancelled with null.
     */
    private fun launchCameraIntent(): Boolean {
        return try {
            val file = File(cacheDir, "capture_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file,
            )
            cameraImageUri = uri
            cameraLauncher.launch(uri)
            true
        } catch (e: Exception) {
            Log.e(TAG, "camera launch failed", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            false
        }
    }

    override fun onStart() {
        super.onStart()
        // No WebView means consent has not been given, so SSE is not started.
        if (webView == null) return
        if (JsBridge(this).getToken().isNotEmpty()) {
            startSse()
        }
    }

    override fun onStop() {
        // Stopping on every onStop keeps the SSE service tied to the time the activity is visible;
        // onStart starts it again.
        SseServiceHelper.stop(this)
        super.onStop()
    }

    /**
     * Reachable from both onStart and JsBridge. Without a token it does nothing; on API 33 and
     * above it first needs POST_NOTIFICATIONS and asks for it when missing.
     */
    override fun startSse() {
        if (JsBridge(this).getToken().isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                SseServiceHelper.start(this)
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            SseServiceHelper.start(this)
        }
    }

    /**
     * Walks back through WebView history first and leaves the activity only when there is none.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Cancels any pending chooser and clears the static JsBridge hooks so the bridge no longer
     * refers to this destroyed activity. The WebView is stopped and its bridge removed before
     * destroy.
     */
    override fun onDestroy() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        JsBridge.sseStarter = null
        JsBridge.printStarter = null
        JsBridge.kfStarter = null
        webView?.let { view ->
            view.stopLoading()
            view.removeJavascriptInterface("AndroidBridge")
            view.destroy()
        }
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
