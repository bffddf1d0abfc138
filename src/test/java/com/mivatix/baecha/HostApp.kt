package com.mivatix.baecha

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * The application Robolectric runs the app in (robolectric.properties). It plays the one part of
 * Android's process start that Robolectric leaves out: the manifest's content providers, Firebase's
 * init provider among them, start before the app does.
 */
class HostApp : Application() {
    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<out ContentProvider>, it.authority)
        }
        super.onCreate()
    }
}
