/*
 * Robolectric tests for MainActivity's first launch. They cover the consent dialog, what agreeing
 * or refusing does, the policy links inside the dialog, and which page the web view opens with or
 * without a stored login token. Each test builds a fresh activity, takes the dialog it showed from
 * ShadowDialog, presses its buttons, and lets TestApp.idle run before checking the outcome.
 */
package com.garvefen

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebSettings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvefen.TestApp.BASE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Takes the most recently shown dialog. The cast to AlertDialog gives access to its buttons
     * and title view.
     */
    private fun consentDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstStartAsksConsentAndAgreeStartsTheAppForGood() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = consentDialog()
        assertTrue(dialog.isShowing)
        assertEquals("用户协议与隐私政策",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work started by the click finish before the stored consent and the loaded URL
        // are checked.
        TestApp.idle()
        assertTrue(PrivacyConsent.isAgreed(activity))
        assertEquals("$BASE/login", TestApp.shadowWeb(activity).lastLoadedUrl)

        // A second launch loads the login page directly, which shows that the agreement persisted
        // beyond the first activity.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("$BASE/login", TestApp.shadowWeb(again).lastLoadedUrl)
    }

    @Test
    fun disagreeClosesTheTask() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        consentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestApp.idle()
        // Refusing finishes the activity and leaves consent unrecorded, so the next launch asks
        // again.
        assertTrue(activity.isFinishing)
        assertFalse(PrivacyConsent.isAgreed(activity))
    }

    @Test
    fun policyLinkOpensPolicyPageAndBlankUrlClosesIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val message = consentDialog().findViewById<TextView>(R.id.privacy_message)!!
        val text = message.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Span order matters: the privacy policy must be first, because links[0] is clicked next.
        assertEquals(listOf("《隐私政策》", "《用户协议》"),
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        links[0].onClick(message)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PolicyActivity::class.java.name, started.component!!.className)

        // The intent captured from the click is replayed into a real PolicyActivity to check its
        // title and URL.
        val policy = Robolectric.buildActivity(PolicyActivity::class.java, started).setup().get()
        assertEquals("隐私政策", policy.title)
        assertEquals("$BASE/privacy", shadowOf(TestApp.webView(policy)).lastLoadedUrl)

        // A url extra holding only a space counts as blank, so the activity finishes instead of
        // loading anything.
        val blank = Intent(TestApp.context, PolicyActivity::class.java).putExtra("url", " ")
        assertTrue(Robolectric.buildActivity(PolicyActivity::class.java, blank).setup().get().isFinishing)
    }

    @Test
    fun h5StartOpensLoginOrHomeAndBackGoesBackInTheWebView() {
        val loggedOut = TestApp.start().get()
        assertEquals("$BASE/login", TestApp.shadowWeb(loggedOut).lastLoadedUrl)

        val activity = TestApp.start(token = "T").get()
        val web = TestApp.webView(activity)
        assertEquals("$BASE/home", shadowOf(web).lastLoadedUrl)
        // An https page may not pull scripts or frames over plain http.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // With two history entries the web view can go back, so Back calls goBack once instead of
        // closing the activity.
        shadowOf(web).pushEntryToHistory("$BASE/home")
        shadowOf(web).pushEntryToHistory("$BASE/course")
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
