/*
 * Stores whether the user accepted the privacy terms as one boolean in private shared preferences.
 * It reads false until agree runs, and agree writes in the background through apply.
 */
package com.garvefen

import android.content.Context

object PrivacyConsent {
    private const val PREFS = "classlog_privacy"
    private const val KEY_AGREED = "agreed_v1"

    fun isAgreed(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREED, false)
    }

    fun agree(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AGREED, true)
            .apply()
    }
}
