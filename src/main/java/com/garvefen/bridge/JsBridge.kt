/*
 * Exposes methods to JavaScript in a WebView host. They cover login tokens and a pending pay order
 * kept in the private "classlog" SharedPreferences, version info, sharing, saving images, opening
 * links, printing remote files and in-app APK updates. JavaScript-interface calls arrive on a
 * WebView background thread, so every UI step (toasts, activities, printing) is posted to the main
 * looper. Network downloads run on a new Thread and post their results back. The host supplies
 * SSE, page-printing and customer-service behaviour through the static starter fields in the
 * companion. An install that lacks the unknown-sources permission parks its file in pendingApk
 * until resumePendingInstall picks it up.
 */
package com.garvefen.bridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.garvefen.PayNav
import com.garvefen.WeChatLaunch
import com.garvefen.sse.SseServiceHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * H5 侧通过本对象与 Android 侧交互。
 * 用 SharedPreferences 持久化 token，重启 App 也能保持登录。
 */
class JsBridge(private val context: Context) {

    /**
     * Callbacks the host registers in the companion fields so the bridge can delegate work it
     * cannot do with a plain Context, such as printing the page.
     */
    interface SseStarter { fun startSse() }
    interface PrintStarter { fun print() }
    interface KfStarter { fun openKf(url: String) }

    companion object {
        /**
         * Single preferences file holding the access token, refresh token and pending pay order
         * under the keys below.
         */
        const val PREFS = "classlog"
        const val KEY_PAY_ORDER = "pendingPayOrder"
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH = "refreshToken"
        /**
         * Downloaded update waiting for the install permission; launchInstall sets it and
         * resumePendingInstall clears it once it installs.
         */
        @Volatile var pendingApk: File? = null
        @Volatile var printStarter: PrintStarter? = null
        @Volatile var kfStarter: KfStarter? = null
        @Volatile var sseStarter: SseStarter? = null
        /**
         * Client for print attachments: 20 s to connect, 30 s per read.
         */
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        /**
         * Kept separate so the longer 180 s read timeout applies only to APK downloads.
         */
        private val apkClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)   // APK 下载需要更长超时
            .build()

        /** 从「安装未知应用」系统设置页返回后，续装已下载的 APK */
        fun resumePendingInstall(context: Context) {
            // Nothing parked means there is nothing to resume.
            val f = pendingApk ?: return
            // Permission still missing: pendingApk is left set so a later return can try again.
            if (!context.packageManager.canRequestPackageInstalls()) return
            // Cleared before launching so repeated resumes do not start the same install twice.
            pendingApk = null
            // A new instance is enough because startInstallIntent only needs the context; its
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer.
            JsBridge(context).startInstallIntent(f)
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following getToken already sees the new value.
     */
    @JavascriptInterface
    fun saveToken(token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Returns an empty string rather than null when nothing was saved, so JavaScript can simply
     * test for "".
     */
    @JavascriptInterface
    fun getToken(): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "") ?: ""

    /**
     * Same storage as saveToken, under its own key.
     */
    @JavascriptInterface
    fun saveRefreshToken(token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_REFRESH, token).apply()
    }

    @JavascriptInterface
    fun getRefreshToken(): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_REFRESH, "") ?: ""

    /** 启动 SSE 服务；有宿主注册的 SseStarter 时交给它处理 */
    @JavascriptInterface
    fun startSseService() {
        // On the main thread a registered SseStarter takes priority; without one SseServiceHelper
        // starts the service with this bridge's context.
        Handler(Looper.getMainLooper()).post {
            val s = sseStarter
            if (s != null) s.startSse() else SseServiceHelper.start(context)
        }
    }

    /** 停止 SSE 服务 */
    @JavascriptInterface
    fun stopSseService() {
        // Stopping always goes through SseServiceHelper, even when a SseStarter did the starting.
        Handler(Looper.getMainLooper()).post {
            SseServiceHelper.stop(context)
        }
    }

    /** 打印当前页面，由宿主注册的 PrintStarter 实现 */
    @JavascriptInterface
    fun printPage() {
        // With no PrintStarter registered the call does nothing.
        Handler(Looper.getMainLooper()).post {
            printStarter?.print()
        }
    }

    /** 下载文件 URL 后调起系统打印 */
    @JavascriptInterface
    fun printUrl(url: String, title: String, mimeType: String) {
        // A blank title falls back to a default job name.
        val jobTitle = title.takeIf { it.isNotBlank() } ?: "作业附件"
        Handler(Looper.getMainLooper()).post { toast("正在准备打印...") }
        // execute() blocks, so the download runs on its own thread and every result returns
        // through a main-looper post.
        Thread {
            try {
                val req = Request.Builder().url(url).apply {
                    // The token is read here, inside the builder; toHttpUrl throws on a malformed
                    // URL, which ends in the generic failure toast below.
                    val token = getToken()
                    // 只向自家站点带 token
                    if (token.isNotEmpty() && PayNav.isAllowedHost(url.toHttpUrl().host)) {
                        header("Authorization", "Bearer $token")
                    }
                }.build()
                val resp = httpClient.newCall(req).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    postToast("打印失败：无法下载附件")
                    return@Thread
                }
                // A null body is treated like an empty one; the whole attachment is held in
                // memory.
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (bytes.isEmpty()) {
                    postToast("打印失败：附件为空")
                    return@Thread
                }
                // The caller's type wins, then the response Content-Type, else "". For example,
                // mimeType "" with header "application/pdf" later selects the PDF path.
                val mime = mimeType.takeIf { it.isNotBlank() } ?: resp.header("Content-Type") ?: ""
                Handler(Looper.getMainLooper()).post {
                    printDownloadedBytes(bytes, jobTitle, mime, url)
                }
            } catch (_: Exception) {
                // Reached for invalid URLs, network errors and any other failure during the
                // download.
                postToast("打印失败")
            }
        }.start()
    }

    /** 系统分享（含微信）：有微信时优先直开，否则弹系统分享面板 */
    @JavascriptInterface
    fun shareText(text: String) {
        Handler(Looper.getMainLooper()).post {
            // Starting activities here needs an Activity context; otherwise the share is silently
            // dropped.
            val activity = context as? Activity ?: return@post
            if (activity.isFinishing) return@post
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            try {
                // A copy of the send intent limited to WeChatLaunch.PACKAGE; if it resolves, it
                // opens directly and the chooser is skipped.
                val wechatIntent = Intent(sendIntent).setPackage(WeChatLaunch.PACKAGE)
                if (wechatIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(wechatIntent)
                    return@post
                }
            } catch (_: Exception) { /* 无微信则走系统分享 */ }
            try {
                // Fallback chooser over every app that accepts ACTION_SEND text.
                activity.startActivity(Intent.createChooser(sendIntent, "发给家人"))
            } catch (_: ActivityNotFoundException) {
                toast("没有可分享的应用")
            }
        }
    }

    /** 将 H5 canvas 导出的图片保存到系统相册（Pictures/课芽） */
    @JavascriptInterface
    fun saveImageToAlbum(base64Data: String) {
        // Decoding and file writing happen on the main thread inside this post.
        Handler(Looper.getMainLooper()).post {
            try {
                var b64 = base64Data
                // Keeps only the text after the first comma, which removes a data-URL prefix such
                // as "data:image/png;base64,"; plain base64 has no comma and passes unchanged.
                if (b64.contains(",")) b64 = b64.substring(b64.indexOf(',') + 1)
                // Invalid base64 throws IllegalArgumentException, which the catch below reports as
                // a save failure.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // Null when the decoded bytes are not an image format BitmapFactory understands.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run {
                    toast("图片解析失败"); return@post
                }
                // The millisecond timestamp keeps successive saves from sharing a name.
                val filename = "作业分享_${System.currentTimeMillis()}.png"
                // From Android 10 the MediaStore insert with RELATIVE_PATH places the file in
                // Pictures without direct path access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/课芽")
                    }
                    val uri = context.contentResolver
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    if (uri == null) { toast("保存失败"); return@post }
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    context.contentResolver.openOutputStream(uri)?.use {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                    } ?: run { toast("保存失败"); return@post }
                } else {
                    // Before Android 10 the file is written straight into the public Pictures
                    // folder, then registered through the DATA column so galleries list it.
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "课芽"
                    )
                    if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, filename)
                    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    val cv = ContentValues().apply {
                        put(MediaStore.Images.Media.DATA, file.absolutePath)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    }
                    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                }
                bmp.recycle()
                toast("已保存到相册")
            } catch (_: Exception) {
                toast("保存失败")
            }
        }
    }

    /** 记住待确认的支付单号 */
    @JavascriptInterface
    fun rememberPayOrder(outTradeNo: String) {
        // Blank numbers are ignored so they never overwrite a stored order.
        if (outTradeNo.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PAY_ORDER, outTradeNo).apply()
    }

    /** 查看已记住的支付单号，不清除 */
    @JavascriptInterface
    fun peekPayOrder(): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAY_ORDER, "") ?: ""

    /** 清除已记住的支付单号 */
    @JavascriptInterface
    fun clearPayOrder() {
        // Removes only the pay-order key; tokens in the same file stay.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_PAY_ORDER).apply()
    }

    /** 当前 App 版本号（versionCode） */
    @JavascriptInterface
    fun getVersionCode(): Int {
        // Any lookup failure yields 0.
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode holds versionCodeMajor in its upper 32 bits; toInt keeps the
                // lower 32, the plain versionCode.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: Exception) { 0 }
    }

    /** 当前 App 版本名（versionName） */
    @JavascriptInterface
    fun getVersionName(): String {
        return try {
            // A package without a versionName yields "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** 跳转系统浏览器/外部应用 */
    @JavascriptInterface
    fun openExternal(url: String) {
        // Leading and trailing spaces are dropped; an empty result is ignored before anything is
        // posted.
        val u = url.trim()
        if (u.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            val activity = context as? Activity ?: return@post
            if (activity.isFinishing) return@post
            // 企微客服链接交给宿主注册的 KfStarter 打开
            if (PayNav.isWecomKfPage(u)) {
                // With no KfStarter registered the link is dropped.
                kfStarter?.openKf(u)
                return@post
            }
            // 微信链接走 WeChatLaunch；未安装微信时提示安装
            if (PayNav.isWeChatOpenUrl(u)) {
                if (!WeChatLaunch.openScheme(activity, u)) toast("请先安装微信")
                return@post
            }
            val scheme = Uri.parse(u).scheme?.lowercase(Locale.ROOT).orEmpty()
            val kind = PayNav.kind(u)
            val isHttp = scheme == "http" || scheme == "https"
            // Only http(s) links or links PayNav.kind marks OPEN_EXTERNAL reach ACTION_VIEW; for
            // example, a "tel:" link opens only if kind returns OPEN_EXTERNAL.
            if (kind != PayNav.Kind.OPEN_EXTERNAL && !isHttp) {
                toast("无法打开该链接")
                return@post
            }
            try {
                // A missing handler throws ActivityNotFoundException, which is caught below.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
            } catch (_: Exception) {
                toast("无法打开该链接")
            }
        }
    }

    /** 下载 APK 并调起系统安装器（App 内更新） */
    @JavascriptInterface
    fun installApk(url: String) {
        // A blank URL is rejected before any thread is started.
        if (url.isBlank()) { postToast("下载地址为空"); return }
        Handler(Looper.getMainLooper()).post { toast("正在下载新版本...") }
        Thread {
            try {
                // A malformed URL makes the builder throw, which ends in the catch below.
                val req = Request.Builder().url(url).build()
                // 只从自家站点下载安装包
                if (!PayNav.isAllowedHost(req.url.host)) { postToast("下载失败"); return@Thread }
                // use closes the response on every return@use path as well as on success.
                apkClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) { postToast("下载失败"); return@use }
                    // The fixed cache name means each download overwrites the previous one.
                    val apk = File(context.cacheDir, "keyya-update.apk")
                    resp.body?.byteStream()?.use { input ->
                        apk.outputStream().use { input.copyTo(it) }
                    } ?: run { postToast("下载失败"); return@use }
                    // Files under 1024 bytes count as failed downloads, for example a short error
                    // page served with status 200.
                    if (!apk.exists() || apk.length() < 1024L) { postToast("下载失败"); return@use }
                    // Installation needs the Activity and runs on the main thread.
                    Handler(Looper.getMainLooper()).post { launchInstall(apk) }
                }
            } catch (_: Exception) { postToast("下载失败") }
        }.start()
    }

    /**
     * Needs a live Activity; the permission check decides between installing now and detouring
     * through the settings page.
     */
    private fun launchInstall(apk: File) {
        val activity = context as? Activity ?: run { toast("无法安装"); return }
        if (activity.isFinishing) { toast("无法安装"); return }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // 需用户授权「安装未知应用」；跳设置页，返回后由 resumePendingInstall 续装
            pendingApk = apk
            // After a successful jump, the user's return to the app is expected to call
            // resumePendingInstall.
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                )
                toast("请允许安装应用，返回后会继续安装")
            } catch (_: Exception) {
                toast("请到系统设置允许安装应用")
            }
            return
        }
        startInstallIntent(apk)
    }

    /**
     * The authority must match a FileProvider declared for "<package>.fileprovider" whose paths
     * cover cacheDir; otherwise getUriForFile throws and the toast below is shown.
     */
    private fun startInstallIntent(apk: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets a non-Activity context start the installer; the read grant lets it
                // open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        } catch (_: Exception) { toast("无法打开安装器") }
    }

    /**
     * Chooses the print path: images go to PrintHelper, PDFs to a custom adapter, and anything
     * else only gets a hint toast.
     */
    private fun printDownloadedBytes(bytes: ByteArray, title: String, mime: String, url: String) {
        val activity = context as? Activity ?: run { toast("打印失败"); return }
        if (activity.isFinishing) { toast("打印失败"); return }
        // Checks either source; for example, URL ".../a.PDF?x=1" lowercases to contain ".pdf", so
        // it is printed as PDF even with an empty mime.
        val isPdf = mime.lowercase(Locale.ROOT).contains("pdf") || url.lowercase(Locale.ROOT).contains(".pdf")
        // PDFs skip decoding; for other files null means the bytes are not a decodable image.
        val bmp = if (isPdf) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        when {
            bmp != null -> {
                PrintHelper(activity).apply {
                    // SCALE_MODE_FIT shrinks the whole image onto the page without cropping.
                    scaleMode = PrintHelper.SCALE_MODE_FIT
                }.printBitmap(title, bmp)
            }
            isPdf -> printPdfBytes(activity, bytes, title)
            else -> toast("该文件类型请先打开，再在打开的应用中打印")
        }
    }

    private fun printPdfBytes(activity: Activity, bytes: ByteArray, title: String) {
        // The timestamped temp file lets onWrite stream from disk; onFinish deletes it.
        val tmp = File(context.cacheDir, "hw_print_${System.currentTimeMillis()}.pdf")
        tmp.writeBytes(bytes)
        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The print framework calls onLayout, then onWrite, then onFinish on this adapter.
        pm.print(title, object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                // Honouring cancellation stops the framework from waiting on a layout the user
                // abandoned.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }
                // PAGE_COUNT_UNKNOWN leaves counting to the framework after it reads the PDF; true
                // marks the layout changed so onWrite is requested.
                callback?.onLayoutFinished(
                    PrintDocumentInfo.Builder("$title.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build(),
                    true
                )
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                try {
                    // The whole file is copied whatever pages were requested, matching the
                    // ALL_PAGES reported next.
                    FileInputStream(tmp).use { input ->
                        FileOutputStream(destination?.fileDescriptor).use { output ->
                            input.copyTo(output)
                        }
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    // The exception message is passed to the framework as the failure reason.
                    callback?.onWriteFailed(e.message)
                }
            }

            // Runs when the print job ends, whether it printed, failed or was cancelled.
            override fun onFinish() { tmp.delete() }
        }, null)
    }

    /**
     * Lets worker threads show a toast by moving it onto the main looper.
     */
    private fun postToast(msg: String) {
        Handler(Looper.getMainLooper()).post { toast(msg) }
    }

    /**
     * Expects to run on the main thread; callers either run inside a main-looper post or use
     * postToast.
     */
    private fun toast(msg: String) =
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
