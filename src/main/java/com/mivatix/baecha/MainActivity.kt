/*
 * Hosts one full-screen WebView that loads the configured app URL and connects it to native
 * features: the push token, keeping the screen on, group location sharing, back-button handling
 * and map links. Links to the two own hosts stay inside the WebView. Kakao map links go to the map
 * app, or to a second WebView laid over the root layout, and every other link is handed to an
 * outside app. A single location-permission launcher answers both a pending WebView geolocation
 * prompt and a pending group-sharing request, each held in fields until the result arrives.
 */
package com.mivatix.baecha

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Pending file-chooser callback. A new chooser first answers the old one with null, and the
     * picker result clears it, so each callback is answered once.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Time of the last exit hint. A second back press within 2000 ms of it finishes the activity.
     * The initial zero makes the difference huge, so it cannot trigger before a hint has been
     * shown.
     */
    private var exitAt = 0L
    /**
     * Counter that tags each back press, so a delayed check acts only if no newer press came after
     * it.
     */
    private var backSeq: Int = 0
    /**
     * Volatile because backAck writes it on the JavaScript bridge thread while the delayed check
     * reads it on the UI thread.
     */
    @Volatile private var backAcked: Boolean = false
    /**
     * Non-null exactly while the map overlay is attached to root; the back handler and closeMap
     * test it to know whether the overlay is open.
     */
    private var mapBox: LinearLayout? = null
    private var mapWeb: WebView? = null
    private var geoCb: GeolocationPermissions.Callback? = null   // 권한 결과를 기다리는 WebView 위치 요청
    /**
     * Origin handed back together with geoCb when the permission result arrives.
     */
    private var geoOrigin: String? = null
    private var grpWant: Array<String>? = null   // 위치 권한 받자마자 이어 켤 그룹 [code,tok,title]

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
        fileCb = null
    }

    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // 위치 권한 요청 — WebView 위치 요청과 그룹 위치 공유에 함께 쓰인다
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        val ok = r.values.any { it }
        // 대기 중인 WebView 위치 요청에도 같은 결과로 회신
        geoCb?.invoke(geoOrigin, ok, false)
        // grpWant is read and cleared before starting the group, so a later permission result
        // cannot start the same group again. On denial the request is simply dropped.
        val wg = grpWant
        grpWant = null
        if (ok && wg != null) startGroup(wg[0], wg[1], wg[2])
        if (!ok) tell("위치 권한이 없어 내 위치를 쓸 수 없습니다. 설정 → 애플리케이션 → 배차앱 → 권한 → 위치")
        // Cleared after answering, so the next prompt never reuses a callback that was already
        // invoked.
        geoCb = null; geoOrigin = null
    }

    /**
     * Any exception thrown by GroupLocService.start is caught and reported as a toast instead of
     * ending the activity.
     */
    private fun startGroup(code: String, tok: String, title: String) {
        try {
            GroupLocService.start(this, code, tok, title)
            tell("화면을 꺼도 위치 공유가 계속됩니다")
        } catch (e: Exception) { tell("위치 공유를 켜지 못했습니다") }
    }

    /**
     * A grant of either fine or coarse location counts.
     */
    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * A null or unparseable origin gives a null host, which matches neither name, so such origins
     * are refused.
     */
    private fun ourHost(origin: String?): Boolean {
        val h = try { Uri.parse(origin ?: "").host } catch (e: Exception) { null }
        return h == "app-one.example" || h == "app-two.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created on every launch; reusing an existing channel id does not create a
        // duplicate.
        makeChannel(this)

        web = WebView(this)
        root = FrameLayout(this)
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(false)
            setGeolocationEnabled(true)   // 위치는 네이티브 권한 확인 뒤 허용
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are switched on per WebView instance, not globally.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Page scripts reach Bridge as window.WorldApp. Its methods run on a background thread,
        // which is why the ones that touch the window, launchers or service go through
        // runOnUiThread.
        web.addJavascriptInterface(Bridge(), "WorldApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val host = url.host ?: ""
                val ours = (url.scheme == "https" || url.scheme == "http") &&
                    (host == "app-one.example" || host == "app-two.example")
                if (ours) return false
                if (isKakaoMap(url)) { openKakaoMap(url); return true }
                openOutside(url)   // 카톡·홈페이지·전화 등은 앱/브라우저로
                return true
            }
            override fun onPageCommitVisible(view: WebView, url: String?) { hideBar(view) }
            // hideBar runs at commit, at finish, and again after 800 and 2500 ms. Repeated calls
            // add nothing extra, because the style tag is only inserted while no element with id
            // wbhide exists.
            override fun onPageFinished(view: WebView, url: String?) {
                hideBar(view)
                // 늦게 그려지는 배너도 숨기도록 두 번 더
                view.postDelayed({ hideBar(view) }, 800)
                view.postDelayed({ hideBar(view) }, 2500)
            }
            // 메인 페이지를 못 불러오면 다시 열기 안내
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only a failed main page is replaced. A failed image or subresource leaves the
                // page as it is. The retry link points at app_url, an own host, so tapping it
                // loads back in this WebView.
                if (req.isForMainFrame) {
                    val html = "<html><body style='font-family:sans-serif;text-align:center;padding:60px 20px;font-size:20px'>" +
                        "<p>인터넷에 연결되지 않았습니다.</p>" +
                        "<p><a href='${getString(R.string.app_url)}' style='display:inline-block;padding:16px 28px;" +
                        "background:#1546C0;color:#fff;border-radius:12px;text-decoration:none'>다시 열기</a></p>" +
                        "</body></html>"
                    view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // 자체 도메인만 허용, 네이티브 위치 권한이 있을 때만 허용
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback
            ) {
                // Order of checks: a foreign origin is denied; an own origin with permission
                // already granted is allowed; otherwise any earlier waiting prompt is denied so it
                // is not left hanging, and this one waits for askLocation. The final false keeps
                // the decision from being remembered.
                if (!ourHost(origin)) { callback.invoke(origin, false, false); return }
                if (hasLocation()) { callback.invoke(origin, true, false); return }
                geoCb?.invoke(geoOrigin, false, false)   // 이전 요청은 거절로 마무리
                geoOrigin = origin; geoCb = callback
                askLocation.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION))
            }

            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // The previous chooser callback is answered with null before a new one is stored,
                // so the WebView is not left waiting on it.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                return try {
                    // true tells the WebView the app now owns cb. On failure, cb is dropped and
                    // false returned, leaving cancellation to the WebView.
                    pickFile.launch(params.createIntent()); true
                } catch (e: Exception) { fileCb = null; false }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 지도 창이 열려 있으면 지도 안에서 뒤로, 더 갈 곳이 없으면 닫는다
                val mw = mapWeb
                // The map overlay takes the back press first, before the main page.
                if (mapBox != null) {
                    if (mw != null && mw.canGoBack()) mw.goBack() else closeMap()
                    return
                }
                // 노선 화면은 웹 history로 되돌아간다
                if ((web.url ?: "").contains("route.html") && web.canGoBack()) {
                    web.goBack(); return
                }
                // lw 앱: lw.html 밖이면 웹 history로 되돌아간다
                if (getString(R.string.app_role) == "lw" && !(web.url ?: "").contains("lw.html") && web.canGoBack()) {
                    web.goBack(); return
                }
                // 종료 안내가 뜬 뒤 2초 안에 다시 누르면 닫는다
                if (System.currentTimeMillis() - exitAt < 2000) { finish(); return }
                // 모든 프레임에 back 메시지를 보내고, 600ms 안에 backAck가 없으면 종료 안내
                backSeq += 1
                // Example: press A sets backSeq to 1, and press B within 600 ms sets it to 2. A's
                // check sees 1 ≠ 2 and does nothing, so only B's check can show the hint.
                val seq = backSeq
                backAcked = false
                // The script posts {wb:'back'} to the window and, recursively, to every nested
                // frame. Errors from frames it cannot reach are swallowed one frame at a time. The
                // page is expected to answer through WorldApp.backAck.
                web.evaluateJavascript("(function p(w){try{w.postMessage({wb:'back'},'*')}catch(e){}" +
                    "try{for(var i=0;i<w.length;i++)p(w[i])}catch(e){}})(window)", null)
                // If the page acknowledges within 600 ms, this check skips the hint; backAck
                // itself shows the hint when the press was not handled.
                web.postDelayed({ if (seq == backSeq && !backAcked) exitHint() }, 600)
            }
        })

        // On recreation the saved state restores the WebView's history instead of loading the
        // start URL again.
        if (savedInstanceState == null) web.loadUrl(getString(R.string.app_url))
        else web.restoreState(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)

        // The token is stored under "token" in the same preferences that Bridge.getToken reads. A
        // null or empty token is skipped, so a previously stored value stays.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
            if (!t.isNullOrEmpty()) prefs(this).edit().putString("token", t).apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView history into the bundle that onCreate restores.
        web.saveState(outState)
    }

    /**
     * intent: URIs are parsed, marked BROWSABLE and stripped of their explicit component and
     * selector, so only activities that accept browser links can receive them. Other schemes go
     * through ACTION_VIEW. If no app can open the link, the failure is ignored.
     */
    private fun openOutside(url: Uri) {
        try {
            if (url.scheme == "intent")
                startActivity(Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                    .apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null })
            else startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: Exception) { }
    }

    // 카카오맵 링크 여부 — 앱이 없으면 화면을 덮는 전용 WebView로 연다
    private fun isKakaoMap(url: Uri): Boolean {
        val h = url.host ?: ""
        if (url.scheme != "https" && url.scheme != "http") return false
        // endsWith also accepts subdomains such as m.map.kakao.com, as well as any host that ends
        // in that text.
        return h == "kko.to" || h == "kko.kakao.com" || h.endsWith("map.kakao.com")
    }
    /**
     * setPackage limits the intent to the map app. If the app is missing, startActivity throws and
     * false is returned, which leads the caller to the overlay.
     */
    private fun tryKakao(url: Uri): Boolean =
        try { startActivity(Intent(Intent.ACTION_VIEW, url).setPackage(KAKAO_MAP)); true }
        catch (e: Exception) { false }
    private fun openKakaoMap(url: Uri) {
        if (tryKakao(url)) { tell("카카오맵으로 엽니다"); return }   // 앱이 있으면 카카오맵 앱으로
        // Any earlier overlay is removed first, so at most one exists.
        closeMap()
        // Density converts dp to pixels; at density 3, 12 dp becomes 36 px.
        val d = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.brand)); setPadding((12 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
        }
        bar.addView(TextView(this).apply {
            text = "노선도"; setTextColor(Color.WHITE); textSize = 19f; setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        fun btn(label: String, click: () -> Unit) = Button(this).apply {
            text = label; textSize = 15f; isAllCaps = false
            setOnClickListener { click() }
        }
        // The overlay is closed before the URL is handed to an outside app.
        bar.addView(btn("브라우저로 열기") { closeMap(); openOutside(url) })
        bar.addView(btn("닫기 ✕") { closeMap() })
        box.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val mw = WebView(this)
        mw.settings.javaScriptEnabled = true
        mw.settings.domStorageEnabled = true
        mw.settings.setGeolocationEnabled(false)   // 우리 위치를 카카오로 넘기지 않음
        // 카카오가 WebView를 감지 못 하게(진짜 브라우저처럼 보이게)
        mw.settings.userAgentString = mw.settings.userAgentString.replace("; wv", "").replace("Version/4.0 ", "")
        mw.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val nu = req.url
                // Non-web schemes on the map page go to native apps, never into this WebView;
                // every such branch ends by returning true.
                if (nu.scheme != "https" && nu.scheme != "http") {
                    // 비-http 주소는 앱으로 넘기고, 실패하면 intent:의 대체 주소를 연다
                    try {
                        val intent = if (nu.scheme == "intent") Intent.parseUri(nu.toString(), Intent.URI_INTENT_SCHEME)
                                         .apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                                     else Intent(Intent.ACTION_VIEW, nu)
                        // market: links return before startActivity, so store redirects are
                        // swallowed.
                        if (nu.scheme == "market") return true           // 스토어 유도 차단
                        // Once the map app has taken the link, the overlay is closed.
                        startActivity(intent); tell("카카오맵으로 엽니다(연결)"); closeMap()
                    } catch (e: Exception) {
                        // If no app accepts an intent: link, its browser_fallback_url extra, when
                        // present and non-empty, is loaded in the overlay instead.
                        if (nu.scheme == "intent")
                            try { (Intent.parseUri(nu.toString(), Intent.URI_INTENT_SCHEME)
                                .getStringExtra("browser_fallback_url"))?.let { if (it.isNotEmpty()) view.loadUrl(it) } } catch (_: Exception) {}
                    }
                    return true
                }
                // Web map links inside the overlay get another try at the app. If the app is
                // absent, false lets the overlay load them.
                if (isKakaoMap(nu) && tryKakao(nu)) { tell("카카오맵으로 엽니다(주소 풀기)"); closeMap(); return true }
                return false
            }
        }
        mw.webChromeClient = WebChromeClient()
        // Height 0 with weight 1 makes the map WebView fill the space below the bar.
        box.addView(mw, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Added last to root, so it is drawn over the main WebView.
        root.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        mapBox = box; mapWeb = mw
        mw.loadUrl(url.toString())
    }
    private fun closeMap() {
        val box = mapBox ?: return
        // The fields are cleared before teardown, so an exception partway through still leaves the
        // activity treated as closed. When no overlay is open, the method returns at once.
        mapBox = null
        val mwv = mapWeb; mapWeb = null
        try { mwv?.stopLoading(); root.removeView(box); mwv?.destroy() } catch (e: Exception) { }
    }

    private fun exitHint() {
        exitAt = System.currentTimeMillis()
        tell("한 번 더 누르면 앱이 꺼집니다")
    }
    private fun tell(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()

    // 웹 페이지의 경고 배너(#warning, .warning-bar)를 숨긴다
    private fun hideBar(view: WebView) {
        // Hides #warning inline, then adds a style rule once so that elements appearing later are
        // hidden too.
        view.evaluateJavascript(
            "(function(){try{var w=document.getElementById('warning');" +
            "if(w){w.style.setProperty('display','none','important');}" +
            "if(!document.getElementById('wbhide')){var s=document.createElement('style');" +
            "s.id='wbhide';s.textContent='#warning,.warning-bar{display:none!important}';" +
            "(document.head||document.documentElement).appendChild(s);}" +
            "}catch(e){}})()", null
        )
    }

    // 웹 ↔ 앱 통신
    inner class Bridge {
        /**
         * Returns an empty string when no token has been stored.
         */
        @JavascriptInterface fun getToken(): String =
            prefs(this@MainActivity).getString("token", "") ?: ""
        @JavascriptInterface fun appVersion(): String = "2.0"
        @JavascriptInterface fun role(): String = getString(R.string.app_role)
        // 화면 켜짐 유지
        @JavascriptInterface fun keepAwake(on: Boolean) {
            // Window flags are changed on the UI thread.
            runOnUiThread {
                if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        // 그룹 위치 공유 시작 — 권한이 없으면 먼저 요청하고 허용되면 이어서 켠다
        @JavascriptInterface fun grpStart(code: String, tok: String, title: String) {
            runOnUiThread {
                if (hasLocation()) startGroup(code, tok, title)
                else { grpWant = arrayOf(code, tok, title)
                    askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
        }
        @JavascriptInterface fun grpStop() {
            runOnUiThread { GroupLocService.stop(this@MainActivity) }
        }
        /**
         * Reads the service state directly on the bridge thread. It is true only while the service
         * is running with this exact code.
         */
        @JavascriptInterface fun grpOn(code: String): Boolean =
            GroupLocService.running && GroupLocService.runningCode == code
        // 웹이 back 메시지를 받았다는 회신 — 처리하지 않았으면 종료 안내
        @JavascriptInterface fun backAck(handled: Boolean) {
            // The flag is set first so the pending 600 ms check skips. An unhandled press shows
            // the hint right away.
            backAcked = true
            if (!handled) runOnUiThread { exitHint() }
        }
    }

    companion object {
        const val CHANNEL = "baecha"
        const val ALARM = "depart_alarm"   // 출발 알람 채널
        // 카카오맵 앱 패키지
        const val KAKAO_MAP = "net.daum.android.map"
        /**
         * The same "world" preferences hold the push token for both onCreate and Bridge.
         */
        fun prefs(c: Context): SharedPreferences =
            c.getSharedPreferences("world", Context.MODE_PRIVATE)

        fun makeChannel(c: Context) {
            // Channels are only created on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = c.getSystemService(NotificationManager::class.java)
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, c.getString(R.string.channel_name),
                        NotificationManager.IMPORTANCE_HIGH)
                )
                // 출발 알람 채널 — 알람 소리+진동
                val al = NotificationChannel(ALARM, "출발 경보(알람 소리)",
                        NotificationManager.IMPORTANCE_HIGH)
                al.description = "내가 정한 출발 몇 분 전에 알람 소리로 한 번 크게 울립니다"
                al.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                al.enableVibration(true)
                // The first value is the delay before vibrating, then durations in ms alternate on
                // and off: three 800 ms buzzes separated by 400 ms pauses.
                al.vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
                nm.createNotificationChannel(al)
            }
        }
    }
}
