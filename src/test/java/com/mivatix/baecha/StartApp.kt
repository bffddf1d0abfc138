package com.mivatix.baecha

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, from its launcher intent, under Robolectric (the README's start
 * command; not one of the tests) and prints what its WebView loads.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        println("MainActivity started; WebView loads " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
