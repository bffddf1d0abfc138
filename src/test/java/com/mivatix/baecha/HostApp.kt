package com.mivatix.baecha

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.robolectric.Robolectric

/**
 * The application Robolectric runs the app in (robolectric.properties). It plays the parts of Android
 * that Robolectric leaves out: the manifest's content providers, Firebase's init provider among them,
 * start before the app does; and a stand-in for the system WebView provider, whose statics turn a file
 * picker's result into the page's file list (WebChromeClient.FileChooserParams.parseResult).
 */
class HostApp : Application() {
    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<out ContentProvider>, it.authority)
        }
        installWebViewProvider()
        super.onCreate()
    }

    private fun installWebViewProvider() {
        val loader = WebView::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))) { _, m, args ->
            if (m.name != "parseFileChooserResult") throw UnsupportedOperationException(m.name)
            val data = args[1] as Intent?
            if (args[0] == Activity.RESULT_OK && data?.data != null) arrayOf<Uri>(data.data!!) else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"))) { _, m, _ ->
            if (m.name != "getStatics") throw UnsupportedOperationException(m.name)
            statics
        }
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, provider)
    }
}
