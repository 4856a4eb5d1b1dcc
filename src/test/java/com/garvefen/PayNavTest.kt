/*
 * Plain JVM unit tests for PayNav's URL classifier, with no Android runtime involved. kind sorts a
 * URL into a Kind by its scheme first and its host second. The helpers recognise the https
 * pay-result page, customer-service pages and WeChat open links, and extract the alipays link from
 * a cashier URL's scheme query.
 */
package com.garvefen

import com.garvefen.PayNav.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PayNavTest {

    /**
     * Each URL doubles as the assertion message, so a failure names the input that was
     * misclassified.
     */
    private fun assertKinds(kind: Kind, vararg urls: String) =
        urls.forEach { assertEquals(it, kind, PayNav.kind(it)) }

    @Test
    fun schemesAreSettledBeforeHosts() {
        // The upper-case forms show that scheme matching ignores case.
        assertKinds(Kind.APP_DEEP_LINK, "classlog://pay-result", "CLASSLOG://home")
        assertKinds(Kind.LAUNCH_ALIPAY, "alipays://platformapi/startapp", "AlipayQR://x")
        assertKinds(Kind.OPEN_EXTERNAL, "weixin://dl/scan", "tel:10086", "mailto:a@b.example")
        // Empty, blank, javascript:, scheme-less, malformed and ftp URLs are all blocked, even
        // when the host would otherwise be accepted.
        assertKinds(Kind.BLOCK, "", "   ", "javascript:alert(1)", "class.payhost.example/x",
            ":x", "ftp://class.payhost.example/a")
    }

    @Test
    fun onlyOwnAlipayAndWecomHostsLoad() {
        // Surrounding spaces, subdomains, upper case, plain http and user-info placed before the
        // real host are all accepted.
        assertKinds(Kind.LOAD_WEBVIEW, " https://class.payhost.example/mobile ", "http://payhost.example",
            "https://a.b.payhost.example/x", "https://CLASS.PAYHOST.EXAMPLE/", "https://mclient.alipay.com/c",
            "https://work.weixin.qq.com/kfid/1", "https://x.kf.qq.com/", "https://evil.example@class.payhost.example/")
        // These are blocked: look-alike and suffixed hosts, user-info that hides another host, a
        // backslash trick, a host named only in the query, and an empty host.
        assertKinds(Kind.BLOCK, "https://class.payhost.example.evil.example/", "https://evilpayhost.example/",
            "https://class.payhost.example@evil.example/", "https://evil.example\\@class.payhost.example/",
            "https://evil.example/?h=class.payhost.example", "https://alipay.com.evil.example/", "https://")
        assertTrue(PayNav.isPayResultHttps("https://class.payhost.example/mobile/pay-result?out_trade_no=1"))
        assertFalse(PayNav.isPayResultHttps("http://class.payhost.example/mobile/pay-result"))
        assertFalse(PayNav.isPayResultHttps("https://evil.example/mobile/pay-result"))
        // A pay-result match needs https, the class host and pay-result in the path; the word in a
        // query string is not enough.
        assertFalse(PayNav.isPayResultHttps("https://class.payhost.example/mobile/home?next=/pay-result"))
        assertTrue(PayNav.isWecomKfPage("https://work.weixin.qq.com/kfid/1"))
        assertFalse(PayNav.isWecomKfPage("weixin://work.weixin.qq.com"))
    }

    @Test
    fun alipaySchemeIsTakenFromTheSchemeQuery() {
        assertEquals("alipays://platformapi/startapp?appId=1",
            PayNav.extractAlipayScheme("https://m.alipay.com/c?a=1&scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D1"))
        // A malformed percent escape is kept as it is instead of rejecting the link.
        assertEquals("alipays://x%zz", PayNav.extractAlipayScheme("https://m.alipay.com/c?scheme=alipays://x%zz"))
        assertNull(PayNav.extractAlipayScheme("https://m.alipay.com/c?scheme=weixin%3A%2F%2Fx"))
        assertNull(PayNav.extractAlipayScheme("https://m.alipay.com/c?xscheme=alipays%3A%2F%2Fx"))
        // Only a real query parameter named exactly scheme counts; a longer name or a fragment
        // does not.
        assertNull(PayNav.extractAlipayScheme("https://m.alipay.com/c#scheme=alipays://x"))
        // The scheme query wins over the host, so even an unknown host is classified for Alipay.
        assertKinds(Kind.LAUNCH_ALIPAY, "https://ads.other.example/?scheme=alipays%3A%2F%2Fx")
    }

    @Test
    fun intentLinksGoToAlipayOrWeChatOnly() {
        // Either an alipays scheme or the Alipay package sends an intent URL to Alipay, and that
        // package outranks a weixin scheme.
        assertKinds(Kind.LAUNCH_ALIPAY, "intent://pay#Intent;scheme=alipays;end",
            "intent://x#Intent;package=com.eg.android.AlipayGphone;end",
            "intent://x#Intent;scheme=weixin;package=com.eg.android.AlipayGphone;end")
        assertKinds(Kind.OPEN_EXTERNAL, "intent://dl#Intent;scheme=weixin;end", "intent:#Intent;package=com.tencent.mm;end")
        // Any other package, or an app deep link wrapped in an intent URL, is blocked.
        assertKinds(Kind.BLOCK, "intent://x#Intent;package=com.android.chrome;S.url=https://alipay.com;end",
            "intent://pay-result#Intent;scheme=classlog;end", "intent://x#Intent;package=com.other.app;end")
        assertTrue(PayNav.isWeChatOpenUrl("INTENT://x#Intent;package=com.tencent.mm;end"))
        assertFalse(PayNav.isWeChatOpenUrl("https://weixin.qq.com/"))
    }
}
