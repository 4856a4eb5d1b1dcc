/*
 * Robolectric tests for the JsBridge methods the web page calls: token storage, printing, sharing,
 * saving images, version info and APK installs. Network tests call TestApp.proxyTo so that
 * requests for the site host are answered by a MockWebServer. tearDown clears the http proxy
 * system properties and shuts the server, so no routing leaks into the next test. Asynchronous
 * results are awaited with TestApp.waitFor or TestApp.idle before toasts, cache files or started
 * activities are checked.
 */
package com.garvefen

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.garvefen.bridge.JsBridge
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeTest {
    private val server = MockWebServer()

    /**
     * Requests to this plain-http host reach the mock server once the proxy is set. The host is
     * also what the bridge treats as the class site when deciding whether to attach the token.
     */
    private val site = "http://class.payhost.example"

    @After fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /**
     * Waits until the latest toast matches, then asserts. If the text differs, the failure shows
     * the toast that was actually shown.
     */
    private fun toastSays(text: String) {
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == text }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginIsKeptAcrossRestarts() {
        val first = TestApp.bridge(TestApp.start().get())
        // Tokens are saved through one activity's bridge and read back through a new activity's
        // bridge, proving they outlive the activity.
        first.saveToken("access-1")
        first.saveRefreshToken("refresh-1")
        val activity = TestApp.start().get()
        val again = TestApp.bridge(activity)
        assertEquals("access-1" to "refresh-1", again.getToken() to again.getRefreshToken())
        // With an access token stored, the restarted app opens home rather than login.
        assertEquals("${TestApp.BASE}/home", TestApp.shadowWeb(activity).lastLoadedUrl)
    }

    @Test
    fun printPageReachesThePrintManager() {
        ShadowLog.clear()
        TestApp.bridge(TestApp.start().get()).printPage()
        TestApp.idle()
        // Robolectric has no print service: PrintManager.print says so, which shows the call got there.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
    }

    @Test
    fun printUrlDownloadsWithTheTokenAndPrintsAPdf() {
        val pdf = "%PDF-1.4 homework".toByteArray()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf)))
        // This second response is for the later call to the mock server's own host.
        server.enqueue(MockResponse().setBody("other"))
        TestApp.proxyTo(server)
        val activity = TestApp.start(token = "T9").get()
        TestApp.bridge(activity).printUrl("$site/files/a", "作业", "")
        // The wait ends once a .pdf appears in the cache directory, the file printUrl writes after
        // the download.
        TestApp.waitFor { activity.cacheDir.listFiles { f -> f.name.endsWith(".pdf") }!!.isNotEmpty() }
        assertEquals("Bearer T9", server.takeRequest().getHeader("Authorization"))
        // Exactly one file with the hw_print_ prefix must exist, and it must hold the served bytes
        // unchanged.
        val printed = activity.cacheDir.listFiles { f -> f.name.startsWith("hw_print_") }!!.single()
        assertArrayEquals(pdf, printed.readBytes())

        // Another host gets the download request, not the token.
        TestApp.bridge(activity).printUrl(server.url("/files/b").toString(), "", "")
        // The five-second limit keeps the test from hanging if the second request never arrives.
        // The !! makes a missing request fail loudly.
        assertNull(server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    }

    @Test
    fun printUrlTellsWhyItCannotPrint() {
        TestApp.proxyTo(server)
        val bridge = TestApp.bridge(TestApp.start().get())
        // Each response is queued just before its call, so the three failures are served in order:
        // a 404, an empty body, then a plain body declared as application/msword. Each must
        // produce its own toast.
        server.enqueue(MockResponse().setResponseCode(404))
        bridge.printUrl("$site/gone", "", "")
        toastSays("打印失败：无法下载附件")
        server.enqueue(MockResponse().setBody(""))
        bridge.printUrl("$site/empty", "", "")
        toastSays("打印失败：附件为空")
        server.enqueue(MockResponse().setBody("plain words"))
        bridge.printUrl("$site/notes.docx", "", "application/msword")
        toastSays("该文件类型请先打开，再在打开的应用中打印")
    }

    @Test
    fun shareTextGoesToWeChatOrTheShareSheet() {
        val activity = TestApp.start().get()
        TestApp.bridge(activity).shareText("今天的作业")
        TestApp.idle()
        // Without WeChat installed, sharing falls back to the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // Registering the package with a text/plain SEND filter makes it resolvable, so the next
        // share goes straight to that package with the text as EXTRA_TEXT.
        TestApp.install(WeChatLaunch.PACKAGE,
            IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        TestApp.bridge(activity).shareText("今天的作业")
        TestApp.idle()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, WeChatLaunch.PACKAGE, "今天的作业"),
            listOf(sent.action, sent.`package`, sent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun saveImageStoresPngsWithOrWithoutPrefixAndTellsBadData() {
        val activity = TestApp.start().get()
        // A real 4x4 PNG is encoded so that each saved row can be decoded and its width checked.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val b64 = Base64.encodeToString(png, Base64.NO_WRAP)
        // The data-URL form and the bare base64 form must both save and show the same success
        // toast.
        for (data in listOf("data:image/png;base64,$b64", b64)) {
            TestApp.bridge(activity).saveImageToAlbum(data)
            TestApp.idle()
            assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        }
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH)
        activity.contentResolver.query(images, columns, null, null, null)!!.use { saved ->
            assertEquals(2, saved.count)
            while (saved.moveToNext()) {
                assertEquals("Pictures/课芽", saved.getString(1))
                val uri = android.content.ContentUris.withAppendedId(images, saved.getLong(0))
                val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width == 4)
            }
        }

        // A data URL whose payload does not decode into an image must report the parse failure
        // instead of saving.
        TestApp.bridge(activity).saveImageToAlbum("data:image/png;base64,bm90IGFuIGltYWdl")
        TestApp.idle()
        assertEquals("图片解析失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionComesFromTheManifest() {
        val bridge = TestApp.bridge(TestApp.start().get())
        assertEquals(1 to "1.0.0", bridge.getVersionCode() to bridge.getVersionName())
    }

    @Test
    fun installApkAsksForThePermissionThenOpensTheInstaller() {
        // One body serves the first call, whose file waits in JsBridge.pendingApk while permission
        // is missing. The other serves the later call made with permission already granted.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4096))))
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4096))))
        TestApp.proxyTo(server)
        val controller = TestApp.start()
        val activity = controller.get()
        val shadow = shadowOf(activity)
        // Without install permission, the bridge keeps the downloaded file and sends the user to
        // the unknown-sources settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        TestApp.bridge(activity).installApk("$site/app.apk")
        TestApp.waitFor { JsBridge.pendingApk != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadow.nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // After permission is granted, pausing and resuming the activity makes it open the
        // installer for the pending APK.
        controller.pause().resume()
        val installer = shadow.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK reaches the installer as a URI under the app's FileProvider authority.
        assertEquals("com.garvefen.fileprovider", installer.data!!.authority)

        TestApp.bridge(activity).installApk("$site/app.apk")
        TestApp.waitFor { shadow.peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadow.nextStartedActivity.type)
    }

    @Test
    fun installApkTellsAnEmptyUrlAndAFailedDownload() {
        TestApp.proxyTo(server)
        val bridge = TestApp.bridge(TestApp.start().get())
        bridge.installApk("")
        toastSays("下载地址为空")
        server.enqueue(MockResponse().setResponseCode(500))
        bridge.installApk("$site/app.apk")
        toastSays("下载失败")
        // The 500 response is the only request counted, so the empty URL was rejected before any
        // network call.
        assertEquals(1, server.requestCount)

        // A package from a host outside the class site is not fetched.
        ShadowToast.reset()
        bridge.installApk(server.url("/app.apk").toString())
        toastSays("下载失败")
        assertEquals(1, server.requestCount)
    }
}
