/*
 * Holds the running Application object in a static field that is set in onCreate; reading it
 * before then throws.
 */
package com.garvefen

import android.app.Application

class ClassLogApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ClassLogApplication
            private set
    }
}
