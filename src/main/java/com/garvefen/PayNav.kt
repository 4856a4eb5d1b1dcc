/*
 * Sorts a URL into one of five routing outcomes, first by its lowercased scheme and then, for http
 * and https, by host. String helpers cut the scheme, host, path and query out of the raw text
 * without a URI parser, and every public check reuses them. Anything that matches no rule falls
 * through to BLOCK.
 */
package com.garvefen

import java.net.URLDecoder

/**
 * Routing policy for pay / WebView deep links.
 */
object PayNav {

    enum class Kind {
        LOAD_WEBVIEW,
        LAUNCH_ALIPAY,
        APP_DEEP_LINK,
        OPEN_EXTERNAL,
        BLOCK,
    }

    fun kind(url: String): Kind {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return Kind.BLOCK
        val scheme = scheme(trimmed)
        when {
            scheme == "classlog" -> return Kind.APP_DEEP_LINK
            isAlipayScheme(scheme) -> return Kind.LAUNCH_ALIPAY
            scheme == "intent" -> {
                if (intentTargetsAlipay(trimmed)) return Kind.LAUNCH_ALIPAY
                if (intentTargetsWeChat(trimmed)) return Kind.OPEN_EXTERNAL
                // An intent URL aimed at neither app is refused rather than passed on.
                return Kind.BLOCK
            }
            scheme == "weixin" || scheme == "tel" || scheme == "mailto" ->
                return Kind.OPEN_EXTERNAL
        }
        if (scheme == "http" || scheme == "https") {
            if (extractAlipayScheme(trimmed) != null) return Kind.LAUNCH_ALIPAY
            // Customer-service pages on these hosts load in the WebView even though isAllowedHost
            // would reject them.
            if (isWecomKfHost(hostOf(trimmed))) return Kind.LOAD_WEBVIEW
            return if (isAllowedHost(hostOf(trimmed))) Kind.LOAD_WEBVIEW else Kind.BLOCK
        }
        return Kind.BLOCK
    }

    /**
     * Reads the first query value named scheme and URL-decodes it. The result is returned only
     * when its own scheme is an Alipay one; a value that fails to decode is checked as it stands.
     */
    fun extractAlipayScheme(url: String): String? {
        val raw = queryValue(url, "scheme") ?: return null
        val decoded = try {
            URLDecoder.decode(raw, "UTF-8")
        } catch (_: Exception) {
            raw
        }
        return decoded.takeIf { isAlipayScheme(scheme(it)) }
    }

    /**
     * Needs https, an allowed host, and /pay-result anywhere in the path.
     */
    fun isPayResultHttps(url: String): Boolean {
        if (scheme(url) != "https") return false
        if (!isAllowedHost(hostOf(url))) return false
        return pathOf(url).contains("/pay-result")
    }

    fun isAlipayScheme(scheme: String): Boolean =
        scheme == "alipay" || scheme == "alipays" || scheme == "alipayqr"

    /**
     * Compares against a fixed set of exact hosts and any subdomain of the shared suffix, then
     * falls back to the Alipay domains. The comparisons expect the lowercased host that hostOf
     * returns.
     */
    fun isAllowedHost(host: String): Boolean {
        if (host.isEmpty()) return false
        if (host == "class.payhost.example" || host == "www.payhost.example" ||
            host == "payhost.example" || host == "203.0.113.10" ||
            host.endsWith(".payhost.example")
        ) {
            return true
        }
        return isAlipayHost(host)
    }

    fun isWecomKfHost(host: String): Boolean {
        if (host.isEmpty()) return false
        if (host == "work.weixin.qq.com") return true
        if (host.endsWith(".work.weixin.qq.com")) return true
        if (host == "kf.qq.com") return true
        if (host.endsWith(".kf.qq.com")) return true
        return false
    }

    fun isWeChatOpenUrl(url: String): Boolean {
        val s = scheme(url)
        if (s == "weixin") return true
        if (s == "intent") return intentTargetsWeChat(url)
        return false
    }

    fun isWecomKfPage(url: String): Boolean {
        val s = scheme(url)
        if (s != "http" && s != "https") return false
        return isWecomKfHost(hostOf(url))
    }

    private fun isAlipayHost(host: String): Boolean =
        host == "alipay.com" || host.endsWith(".alipay.com") ||
            host == "alipay.net" || host.endsWith(".alipay.net") ||
            host == "alipayobjects.com" || host.endsWith(".alipayobjects.com")

    private fun intentTargetsWeChat(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains("package=com.tencent.mm") ||
            lower.contains("scheme=weixin")
    }

    /**
     * Browser packages are ruled out first, so an intent that names Chrome is never treated as
     * Alipay. Otherwise, any occurrence of alipay in the lowercased text counts.
     */
    private fun intentTargetsAlipay(url: String): Boolean {
        val lower = url.lowercase()
        if (lower.contains("package=com.android.chrome")) return false
        if (lower.contains("package=com.android.browser")) return false
        return lower.contains("alipay") || lower.contains("scheme=alipays") ||
            lower.contains("scheme=alipay")
    }

    /**
     * Returns the lowercased text before the first colon, or an empty string when there is no
     * colon or it comes first; for example, Tel:123 gives tel.
     */
    private fun scheme(url: String): String {
        val idx = url.indexOf(':')
        if (idx <= 0) return ""
        return url.substring(0, idx).lowercase()
    }

    private fun hostOf(url: String): String =
        url.substringAfter("://", "")
            .replace('\\', '/')
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .substringBefore(':')
            .lowercase()

    private fun pathOf(url: String): String =
        "/" + url.substringAfter("://", "")
            .substringAfter('/', "")
            .substringBefore('?')
            .substringBefore('#')

    /**
     * Scans the query between the first ? and any #. It returns the raw, still-encoded value of
     * the first pair whose key matches exactly; a matching key without = gives an empty value.
     */
    private fun queryValue(url: String, name: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=')
            if (key == name) {
                return pair.substringAfter('=', "")
            }
        }
        return null
    }
}
