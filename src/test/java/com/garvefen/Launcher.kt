/*
 * Prints the activity title followed either by the consent dialog's title and message, when one is
 * showing, or by the URL the web view loaded. It asserts nothing, so it fails only if startup or a
 * view lookup throws.
 */
package com.garvefen

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The app's start here (README): builds MainActivity in Robolectric as Android does and prints what shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        println("[${activity.title}] " + if (dialog != null && dialog.isShowing) {
            // A view that cannot be found prints as null instead of failing the run.
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() + "\n" +
                dialog.findViewById<TextView>(R.id.privacy_message)?.text
        } else {
            TestApp.shadowWeb(activity).lastLoadedUrl
        })
    }
}
