/*
 * Shows one page whose URL and title come from the launching intent, in a WebView built in code
 * with JavaScript, DOM storage and file access turned off. A blank URL closes the activity before
 * any view is made.
 */
package com.garvefen

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class PolicyActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (url.isBlank()) {
            finish()
            return
        }
        title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
        val web = WebView(this)
        web.settings.javaScriptEnabled = false
        web.settings.domStorageEnabled = false
        web.settings.allowFileAccess = false
        // The default client keeps link clicks loading inside this WebView.
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(url)
    }
}
