/*
 * Runs a foreground service that shares this device's location for a group trip. onStartCommand
 * resolves the code, token and title from the intent or from saved preferences, stores them,
 * enters the foreground with a location notification, takes a partial wake lock and subscribes to
 * GPS and network updates. onLocationChanged keeps the best recent fix in last. The tick runnable
 * on the main looper calls send every EVERY_MS, and send builds a JSON body and posts it on the
 * single network worker. A server reply whose why is over, kicked, noroom or rejoin, or an
 * ACTION_STOP intent, leads to stopAll, which tears down the updates, wake lock, saved preferences
 * and foreground state.
 */
package com.mivatix.baecha

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 단체 운행 위치 공유 포그라운드 서비스.
 * 화면이 꺼져도 LocationManager(GPS/네트워크, 5초 간격)에서 위치를 받아
 * EVERY_MS 마다 백엔드(app_url 기준 .../post)에 직접 전송한다.
 *
 * 종료 조건:
 *   - 응답 why 가 over/kicked/noroom/rejoin → 즉시 중단하고 서비스 종료
 *   - 알림의 "공유 끄기" 또는 stop() 으로 ACTION_STOP 수신 (서버에 pos:0 전송)
 *
 * 전송 본문:
 * {
 *   "t": "grp",
 *   "code": 단체 코드,
 *   "tok": 참가 토큰,
 *   "pos": [lat, lng, 방향(deg), 속도(km/h)] // 또는 0(공유 끄기)
 * }
 *   ← {"ok":true} | {"ok":false,"why":"..."}
 */
class GroupLocService : Service(), LocationListener {

    /**
     * Created in listen and reused on later starts, so removeUpdates in stopAll and onDestroy
     * targets the same manager; while it is still null those calls do nothing.
     */
    private var lm: LocationManager? = null
    /**
     * Main-looper handler that schedules tick and carries stopAll from the network worker back to
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // 위치 전송 전용 워커 1개 — 네트워크 작업을 메인/주기 스레드에서 분리.
    private val net = Executors.newSingleThreadExecutor()

    /**
     * Non-reference-counted partial wake lock with a 12-hour timeout; null means it has not been
     * taken yet or stopAll has released it.
     */
    private var wake: PowerManager.WakeLock? = null
    /**
     * Newest accepted fix, written by listen and onLocationChanged and read by send, all on the
     * main thread.
     */
    private var last: Location? = null

    /**
     * Set in onStartCommand; send copies these into locals before queueing, so the worker uses the
     * values current when the send was queued.
     */
    private var tok = ""
    private var code = ""     // 단체 코드
    private var url = ""
    private var title = ""

    // 실패 누적 (관측용; 누적과 관계없이 다음 tick 에 계속 보냄).
    private var fails = 0

    /**
     * Each run sends once and then re-posts itself, forming a chain that continues until
     * removeCallbacks(tick) is called.
     */
    private val tick = object : Runnable {
        override fun run() {
            send(false)
            // 한 번 보낸 뒤 EVERY_MS 뒤에 다음 전송 예약.
            main.postDelayed(this, EVERY_MS)
        }
    }

    override fun onBind(i: Intent?): IBinder? = null

    /**
     * Every start re-reads the extras, so starting again with a new code switches the group being
     * shared.
     */
    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        // 서비스 자체가 보여주는 "공유 끄기" 버튼.
        if (i?.action == ACTION_STOP) { stopAll(true); return START_NOT_STICKY }

        // 인텐트에 없으면(시스템 재기동 등) 저장해 둔 참가정보를 쓴다.
        val p = MainActivity.prefs(this)
        // Each value falls back to the saved preference and then to an empty string, so a
        // START_STICKY restart with a null intent reuses the grpCode, grpTok and grpTitle stored
        // by an earlier start.
        code = i?.getStringExtra("code") ?: p.getString("grpCode", "") ?: ""
        tok = i?.getStringExtra("tok") ?: p.getString("grpTok", "") ?: ""
        title = i?.getStringExtra("title") ?: p.getString("grpTitle", "") ?: ""

        // app_url 과 같은 경로의 post 엔드포인트.
        url = getString(R.string.app_url).replace(Regex("[?#].*$"), "")
            .replace(Regex("[^/]*$"), "") + "post"

        // The url above drops any query or fragment, then the last path segment, and appends post,
        // e.g. a/b/index.html?x=1 becomes a/b/post. Without a code, a token or a location
        // permission, the service stops without sending an off message to the server.
        if (code.isEmpty() || tok.isEmpty() || !hasLoc(this)) { stopAll(false); return START_NOT_STICKY }

        // 재기동/재시작 대비 최신 인자 저장.
        p.edit().putString("grpCode", code).putString("grpTok", tok)
            .putString("grpTitle", title).apply()

        // On API 26+ the channel must exist before startForeground, so it is created on every
        // start; creating it again does not duplicate it.
        makeChannel(this)
        // API 29+ needs the location type declared when a foreground service uses location; older
        // versions pass 0.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        // Any exception while entering the foreground shuts the service down without notifying the
        // server.
        try {
            ServiceCompat.startForeground(this, NOTE_ID, note(), serviceType)
        } catch (e: Exception) {
            stopAll(false); return START_NOT_STICKY
        }
        // Set only after the foreground start succeeds, so stop() sees running=true only while
        // sharing is active.
        running = true
        runningCode = code

        // Only the first start in this instance takes the lock, so its 12-hour timeout counts from
        // that acquire.
        if (wake == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "worldbaecha:group").apply {
                setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L)   // 12시간
            }
        }

        // listen clears earlier registrations, so repeated starts do not stack listeners.
        listen()
        // 3초 뒤 첫 전송 후 EVERY_MS 간격으로.
        main.removeCallbacks(tick)
        // removeCallbacks just above keeps a repeated start from running two tick chains; the
        // 3-second delay gives listen time to get a fix.
        main.postDelayed(tick, 3_000)      // 첫 fix 기다린 뒤
        // Asks the system to recreate the service if it is killed; the recreated service relies on
        // the preferences saved above.
        return START_STICKY
    }

    /**
     * Registers each enabled provider at 5-second intervals with no distance filter. A disabled
     * provider is skipped, and an exception from one provider does not stop the other from being
     * registered.
     */
    private fun listen() {
        val lm2 = lm ?: (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .also { lm = it }
        // Drops any earlier registration, so a restart leaves only one set of callbacks.
        try { lm2.removeUpdates(this) } catch (_: Exception) {}
        for (pr in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (!lm2.isProviderEnabled(pr)) continue
                lm2.requestLocationUpdates(pr, 5_000, 0f, this, Looper.getMainLooper())
                // 더 최근 캐시가 있으면 즉시 채택
                lm2.getLastKnownLocation(pr)?.let {
                    // Seeds last with the newest cached fix, so the first tick can send before a
                    // live update arrives, provided that fix is under two minutes old.
                    if (last == null || it.time > last!!.time) last = it
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Drops a network fix that arrives within 30 seconds of a held GPS fix. For example, with GPS
     * at time 100000, a network fix at 120000 is ignored and one at 131000 replaces it. Every
     * other combination replaces last.
     */
    override fun onLocationChanged(loc: Location) {
        // 정확도 우선: GPS 를 쥐고 있을 땐 네트워크 fix 가 잡히면서 덮어쓰지 않게 한다.
        val cur = last
        if (cur != null && loc.provider == LocationManager.NETWORK_PROVIDER &&
            cur.provider == LocationManager.GPS_PROVIDER &&
            loc.time - cur.time < 30_000) return
        last = loc
    }

    /** 현재 위치를 서버에 직접 전송. off=true 면 pos:0(공유 끄기). */
    private fun send(off: Boolean) {
        // Reads the fields on the calling thread, so later changes do not affect a task that is
        // already queued.
        val loc = last; val c = code; val t = tok; val u = url
        if (c.isEmpty() || t.isEmpty() || u.isEmpty()) return
        // An off message sends the number 0 instead of an array and skips the freshness check.
        val pos: Any = if (off) 0 else {
            // fix 가 없거나 2분 넘게 묵었으면 안 보낸다.
            if (loc == null || System.currentTimeMillis() - loc.time > 120_000) return
            // The order is latitude, longitude, bearing in degrees, speed in km/h. A missing
            // bearing or speed becomes 0.0, and m/s is multiplied by 3.6, e.g. 10 m/s becomes
            // 36.0.
            JSONArray().put(loc.latitude).put(loc.longitude)
                .put(if (loc.hasBearing()) loc.bearing.toDouble() else 0.0)
                .put(if (loc.hasSpeed()) loc.speed * 3.6 else 0.0)
        }
        val body = JSONObject().put("t", "grp").put("code", c)
            .put("tok", t).put("pos", pos).toString()
        // Sends run one at a time on the single worker, so a slow server delays later sends
        // instead of overlapping them; each wait is capped at 15 s to connect and 20 s to read.
        net.execute {
            var reason = ""
            var ok = false
            var h: HttpURLConnection? = null
            try {
                h = URL(u).openConnection() as HttpURLConnection
                h.requestMethod = "POST"; h.doOutput = true
                h.connectTimeout = 15000; h.readTimeout = 20000
                h.instanceFollowRedirects = true
                h.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                h.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // A 4xx or 5xx status makes getInputStream throw, so it is counted as a failure.
                val text = h.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                h.disconnect()
                // A reply that is not JSON still counts as a successful send with an empty reason.
                try {
                    val j = JSONObject(text)
                    // A missing ok is read as false. A missing why then gives an empty reason,
                    // which does not stop the service.
                    if (!j.optBoolean("ok")) reason = j.optString("why")   // over/kicked/noroom/rejoin
                } catch (_: Exception) {}
                // fails counts consecutive failures and is reset by any completed exchange.
                ok = true; fails = 0
            } catch (_: Exception) { h?.disconnect() }
            if (!ok) fails++
            // 이탈/만료/강퇴/방 없음 → 즉시 중단 (끄기(off=true)는 응답 무시).
            if (!off && (reason == "over" || reason == "kicked" ||
                    reason == "noroom" || reason == "rejoin")) {
                // stopAll changes the handler, listeners and service state, so it is posted to the
                // main thread instead of running on the worker.
                main.post { stopAll(false) }
            }
        }
    }

    /**
     * Builds the ongoing low-priority notification. Tapping it brings MainActivity to the front,
     * and its action delivers ACTION_STOP to this service through onStartCommand.
     */
    private fun note(): Notification {
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat_bus)
            .setColor(ContextCompat.getColor(this, R.color.brand))
            .setContentTitle("📍 단체 운행 위치 공유 중")
            .setContentText(
                if (title.isNotEmpty()) "$title · 화면을 꺼도 내 위치가 보입니다"
                else "화면을 꺼도 내 위치가 보입니다"
            )
            .setOngoing(true).setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(
                PendingIntent.getActivity(this, 1,
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .addAction(0, "공유 끄기",
                PendingIntent.getService(this, 2,
                    Intent(this, GroupLocService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
    }

    /** sayOff=true 면 서버에 pos:0 을 알리고 종료. */
    private fun stopAll(sayOff: Boolean) {
        // The off message is only queued here; net.shutdown in onDestroy still lets queued tasks
        // run, so it can reach the server after the service has stopped.
        if (sayOff) send(true)
        // Cleared first, so stop() calls made during teardown return early.
        running = false; runningCode = ""
        main.removeCallbacks(tick)
        try { lm?.removeUpdates(this) } catch (_: Exception) {}
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        // Nulling the lock lets a later start in the same instance take a new one.
        wake = null
        // 저장해 둔 재기동용 참가정보도 지운다.
        MainActivity.prefs(this).edit().remove("grpCode").remove("grpTok").remove("grpTitle").apply()
        // The saved join data was just removed, so a later restart with a null intent finds no
        // code and stops at the empty-input check.
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        catch (_: Exception) {}
        // Leads to onDestroy, which repeats the listener and wake-lock cleanup.
        stopSelf()
    }

    /**
     * Repeats the teardown because the system can destroy the service without stopAll; each step
     * tolerates having already run. Saved preferences are kept here, so a sticky restart can
     * resume sharing.
     */
    override fun onDestroy() {
        running = false; runningCode = ""
        main.removeCallbacks(tick)
        try { lm?.removeUpdates(this) } catch (_: Exception) {}
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        // shutdown refuses new tasks but lets queued sends, including an off message, finish.
        net.shutdown()
        super.onDestroy()
    }

    // 구형 LocationListener 콜백 — API <30 호환을 위해 유지(deprecation은 이 메서드들 한정 허용).
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    companion object {
        /**
         * Channel id shared by makeChannel and note.
         */
        const val CH = "group_loc"
        const val NOTE_ID = 7701
        const val EVERY_MS = 10_000L                 // 10초마다 전송
        const val ACTION_STOP = "com.mivatix.baecha.GROUP_STOP"

        /**
         * Volatile so reads on other threads see the latest value.
         */
        @Volatile var running = false
        /** 현재 공유 중인 단체 코드. */
        @Volatile var runningCode = ""

        /**
         * True if either fine or coarse location permission is granted.
         */
        fun hasLoc(c: Context) = (
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)

        /**
         * Does nothing below API 26, where notification channels do not exist.
         */
        fun makeChannel(c: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = NotificationChannel(CH, "단체 운행 위치 공유",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "단체 운행 중 내 위치를 보내는 동안 알림줄에 떠 있습니다"
                }
                c.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
            }
        }

        /** 포그라운드 서비스로 공유 시작.
         *  title: 공유 중 알림에 노출(없으면 비움). */
        fun start(c: Context, code: String, tok: String, title: String) {
            val intent = Intent(c, GroupLocService::class.java)
                .putExtra("code", code).putExtra("tok", tok).putExtra("title", title)
            // A service started this way must call startForeground soon after; onStartCommand does
            // so unless its input checks stop it first.
            ContextCompat.startForegroundService(c, intent)
        }

        /** 명시 중단. 실행 중일 때만 서비스를 깨워 ACTION_STOP 으로 종료시킨다(서버에 끄기 알림). */
        fun stop(c: Context) {
            // Returns early so a stopped service is not created just to send an off message.
            if (!running) return
            try {
                c.startService(Intent(c, GroupLocService::class.java).setAction(ACTION_STOP))
            } catch (_: Exception) {}
        }
    }
}
