/*
 * Tests MainActivity through the objects its WebView holds: the WebViewClient, the WebChromeClient
 * and the WorldApp JavaScript interface, whose methods are called directly, as the page would call
 * them. Each test first runs launch, then reads the view tree through getters on every use. The
 * main WebView is child 0 of the content root and an open overlay is child 1, so childCount tells
 * whether the overlay is showing. Robolectric shadows record loaded URLs, evaluated scripts,
 * started activities, permission requests and toasts, and idle advances the main looper clock for
 * the timed steps.
 */
package com.mivatix.baecha

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** MainActivity as the web app uses it; the page's calls are made on the app's own WebView objects. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val appUrl = app.getString(R.string.app_url)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so after recreate it yields the new activity, and the
     * getters below yield its new views.
     */
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val web get() = root.getChildAt(0) as WebView
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    private val bridge get() = shadowOf(web).getJavascriptInterface("WorldApp") as MainActivity.Bridge

    /** Launches MainActivity from the launcher intent; notification permission answered unless [askNotify]. */
    private fun launch(askNotify: Boolean = false) {
        // Granted up front so the launch does not ask for it; with askNotify it stays ungranted,
        // so a test can see that request.
        if (!askNotify) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    /**
     * A minimal GET request; mainFrame false makes it a sub-resource request, such as for an
     * image.
     */
    private fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Answers the activity's pending permission request as the system dialog would. */
    private fun answerPermissions(granted: Boolean) {
        // The activity's request goes out as an activity started for result, so the answer comes
        // back through receiveResult with the permission names and grant results the system dialog
        // returns. On a grant the app's permissions are granted first so later permission checks
        // agree.
        val ask = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*ask.requestedPermissions)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    IntArray(ask.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    }

    private fun installKakaoMap() {
        // Registers an activity in the KAKAO_MAP package with a VIEW filter for https links in the
        // default category, so the map links resolve to an installed app.
        val map = ComponentName(MainActivity.KAKAO_MAP, "${MainActivity.KAKAO_MAP}.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(map)
        shadowOf(app.packageManager).addIntentFilterForActivity(map,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** An intent: link from a page that names one of the app's own components. */
    private val ownComponentLink = "intent:#Intent;component=${app.packageName}/.GroupLocService;end"
    /**
     * An intent: link that names one of the app's own components must be started without that
     * component, as a browsable intent only.
     */
    private fun assertBrowsableOnly(started: Intent) {
        assertNull(started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    /** Opens a Kakao map link with no Kakao Map app: the overlay. */
    private fun openOverlay(): WebView {
        // With activity checking on, starting an activity that nothing resolves fails, so without
        // installKakaoMap the map link cannot open outside and the overlay is shown.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://kko.to/route1")))
        // The overlay is a LinearLayout: child 0 is the button bar and child 1 the map WebView.
        return (root.getChildAt(1) as LinearLayout).getChildAt(1) as WebView
    }

    @Test fun opensWebAppWithChannelsAndKeepsStateOnRecreate() {
        launch(askNotify = true)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Launch creates two channels: baecha, named by channel_name, and depart_alarm, with its
        // own sound and vibration.
        assertEquals(app.getString(R.string.channel_name), nm.getNotificationChannel("baecha").name)
        val alarm = nm.getNotificationChannel("depart_alarm")
        assertNotNull(alarm.sound)
        assertTrue(alarm.shouldVibrate())
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(appUrl, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertNotNull(shadowOf(web).getJavascriptInterface("WorldApp"))

        controller.recreate()
        assertNull(shadowOf(web).lastLoadedUrl)   // restored, not loaded again
    }

    @Test fun mainFrameErrorShowsOfflinePageAndSubResourceErrorDoesNot() {
        launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a sub-resource must leave the page alone; only a main-frame error loads the
        // offline page, which links back to app_url.
        client.onReceivedError(web, req("https://app-one.example/logo.png", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, req(appUrl), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("인터넷에 연결되지 않았습니다."))
        assertTrue(page.contains("href='$appUrl'") && page.contains("다시 열기"))
    }

    @Test fun routesLinks() {
        launch()
        // Pages on the two app hosts, http included, stay in the WebView (false); tel: links and
        // other hosts go to an activity with the URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://app-one.example/list.html")))
        assertFalse(client.shouldOverrideUrlLoading(web, req("http://app-two.example/")))
        for (u in listOf("tel:0212345678", "https://example.org/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, req(u)))
            assertEquals(Uri.parse(u), shadowOf(app).nextStartedActivity.data)
        }
        assertTrue(client.shouldOverrideUrlLoading(web, req("intent://open#Intent;scheme=kakaotalk;package=com.kakao.talk;end")))
        assertEquals("com.kakao.talk", shadowOf(app).nextStartedActivity.`package`)
        assertTrue(client.shouldOverrideUrlLoading(web, req(ownComponentLink)))
        assertBrowsableOnly(shadowOf(app).nextStartedActivity)

        installKakaoMap()
        // Once a map app is installed, these map links open it and no overlay is added.
        for (u in listOf("https://kko.to/a", "https://kko.kakao.com/b", "https://m.map.kakao.com/c")) {
            assertTrue(client.shouldOverrideUrlLoading(web, req(u)))
            assertEquals(MainActivity.KAKAO_MAP, shadowOf(app).nextStartedActivity.`package`)
        }
        assertEquals(1, root.childCount)
    }

    @Test fun kakaoMapWithoutAppOpensOverlay() {
        launch()
        val map = openOverlay()
        assertEquals("https://kko.to/route1", shadowOf(map).lastLoadedUrl)
        val bar = (root.getChildAt(1) as LinearLayout).getChildAt(0) as LinearLayout
        assertEquals(listOf("노선도", "브라우저로 열기", "닫기 ✕"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text })
        (bar.getChildAt(2) as Button).performClick()
        assertEquals(1, root.childCount)
    }

    @Test fun overlayBlocksMarketAndFollowsIntentLinks() {
        launch()
        var map = openOverlay()
        val mapClient = shadowOf(map).webViewClient
        // Market links inside the overlay are consumed and the overlay stays open.
        assertTrue(mapClient.shouldOverrideUrlLoading(map, req("market://details?id=net.daum.android.map")))
        assertEquals(2, root.childCount)
        // The fallback URL is percent-encoded in the link; without the app, the decoded URL is
        // loaded in the overlay.
        val link = "intent://route#Intent;scheme=kakaomap;package=${MainActivity.KAKAO_MAP};" +
            "S.browser_fallback_url=https%3A%2F%2Fm.map.kakao.com%2Froute;end"
        assertTrue(mapClient.shouldOverrideUrlLoading(map, req(link)))   // no app: its fallback in the overlay
        assertEquals("https://m.map.kakao.com/route", shadowOf(map).lastLoadedUrl)

        // Turning activity checking off lets startActivity succeed as if the app were installed.
        shadowOf(app).checkActivities(false)
        assertTrue(mapClient.shouldOverrideUrlLoading(map, req(link)))   // the app: opened, overlay closed
        assertEquals(MainActivity.KAKAO_MAP, shadowOf(app).nextStartedActivity.`package`)
        assertEquals(1, root.childCount)
        assertTrue(mapClient.shouldOverrideUrlLoading(map, req(ownComponentLink)))
        assertBrowsableOnly(shadowOf(app).nextStartedActivity)
    }

    @Test fun hidesWarningBannerOnCommitFinishAndLater() {
        launch()
        // True when the last evaluated script hides the banner; evaluating 0 in between overwrites
        // that record, so each check sees only new scripts.
        fun hidden() = shadowOf(web).lastEvaluatedJavascript.let { it.contains("'warning'") && it.contains(".warning-bar") }
        client.onPageCommitVisible(web, appUrl)
        assertTrue(hidden())
        web.evaluateJavascript("0", null)
        client.onPageFinished(web, appUrl)
        assertTrue(hidden())
        // After onPageFinished, the hiding script must run again 800 ms later and then 1700 ms
        // after that, 2500 ms after finish, and not one millisecond before either.
        for (wait in listOf(800L, 1700L)) {
            web.evaluateJavascript("0", null)
            idle(wait - 1)
            assertFalse(hidden())
            idle(1)
            assertTrue(hidden())
        }
    }

    @Test fun bridgeAnswersThePage() {
        launch()
        // getToken reads the token kept in MainActivity.prefs, the store PushService writes new
        // tokens to.
        MainActivity.prefs(app).edit().putString("token", "push-token").apply()
        assertEquals("push-token", bridge.getToken())
        assertEquals("2.0", bridge.appVersion())
        assertEquals(app.getString(R.string.app_role), bridge.role())
        bridge.keepAwake(true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.keepAwake(false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test fun pageGeolocationFollowsPermission() {
        launch()
        var answer: Boolean? = null
        val cb = GeolocationPermissions.Callback { _, allow, _ -> answer = allow }
        // An origin other than the app hosts is refused at once, without asking.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", cb)
        assertEquals(false, answer)

        answer = null
        chrome.onGeolocationPermissionsShowPrompt("https://app-one.example", cb)
        assertNull(answer)   // asks first
        // Granting answers the still-pending page callback with true.
        answerPermissions(granted = true)
        assertEquals(true, answer)
        chrome.onGeolocationPermissionsShowPrompt("https://app-two.example", cb)
        assertEquals(true, answer)
    }

    @Test fun refusedLocationAnswersPageAndNamesSettings() {
        launch()
        var answer: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://app-one.example") { _, allow, _ -> answer = allow }
        answerPermissions(granted = false)
        assertEquals(false, answer)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("설정 → 애플리케이션"))
    }

    @Test fun fileChooserHandsPickedFileOrNothingBack() {
        launch()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://media/external/images/1")
        var got: Array<Uri>? = null
        // The chooser keeps the callback and starts the params' ACTION_GET_CONTENT intent for
        // result; an OK result with data must reach the callback as a one-item array.
        assertTrue(chrome.onShowFileChooser(web, { got = it }, params))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got)

        // Preset to non-null, so the check shows that a cancel calls the callback with null rather
        // than leaving it uncalled.
        got = arrayOf(picked)
        assertTrue(chrome.onShowFileChooser(web, { got = it }, params))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    @Test fun backAsksPageThenWarnsThenCloses() {
        launch()
        // The first back asks the page by script; with no answer, the exit toast appears after 600
        // ms, not at 599, and a second back then finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("wb:'back'"))
        idle(599)
        assertNull(ShadowToast.getTextOfLatestToast())
        idle(1)
        assertEquals("한 번 더 누르면 앱이 꺼집니다", ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun backFollowsOverlayRoutePageAndPageAnswer() {
        launch()
        val map = openOverlay()
        // In the overlay, back goes back in the map WebView while it has history, then closes the
        // overlay.
        shadowOf(map).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(map).goBackInvocations)
        shadowOf(map).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, root.childCount)

        // On a page other than app_url with history, back calls goBack on the main WebView.
        web.loadUrl("https://app-one.example/route.html")
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        web.loadUrl(appUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        // The page's true answer means it handled back, so no toast follows even after 600 ms; a
        // false answer shows the toast at once.
        bridge.backAck(true)   // the page handled it
        idle(600)
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        bridge.backAck(false)
        assertEquals("한 번 더 누르면 앱이 꺼집니다", ShadowToast.getTextOfLatestToast())
        // Only real time passes here, not looper time, so the test expects the two-second window
        // after the toast to be measured on a clock that moves with real time.
        Thread.sleep(2_000)
        activity.onBackPressedDispatcher.onBackPressed()   // over 2 s later: asks the page again
        assertFalse(activity.isFinishing)
        // goBack stays at one: on app_url, back asks the page even though canGoBack is still true.
        assertEquals(1, shadowOf(web).goBackInvocations)
    }
}
