/*
 * Drives GroupLocService under Robolectric and checks each position it sends by the line the
 * separate server process prints for every POST it receives. The companion starts that process and
 * a reader thread that feeds its output into the shared posts queue, and it derives postPath from
 * app_url. setUp clears the queue, grants location and notification permission and turns both
 * providers on. A test starts the service through start, which keeps the controller in running so
 * later start commands and tearDown reach the same instance. It then feeds fixes to the shadow
 * LocationManager, advances the main looper with idle and takes lines with nextPost.
 */
package com.mivatix.baecha

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Group location sharing against the web app's stand-in (stubs/WebAppServer.java), which app_url points at. */
@RunWith(RobolectricTestRunner::class)
class GroupLocServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Controller of the service started last: start sets it, tests send further start commands
     * through it, and tearDown destroys it.
     */
    private var running: ServiceController<GroupLocService>? = null

    @Before fun setUp() {
        // The server handle lives in the companion, so the process is started only while that
        // field is null and is then reused by later tests until stopServer.
        if (server == null) startServer()
        // Otherwise a late post from an earlier test would be taken by this test's nextPost.
        posts.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After fun tearDown() { running?.destroy(); idle(0) }

    @Test fun sharesPositionFromBridgeUntilStopped() {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val bridge = shadowOf(activity.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView })
            .getJavascriptInterface("WorldApp") as MainActivity.Bridge
        // With location denied, grpStart is expected to ask for the permission instead of starting
        // the service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.grpStart("G1", "T1", "Trip")
        assertNull(shadowOf(app).nextStartedService)   // asks first
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val ask = shadowOf(activity).lastRequestedPermission
        // A zero-filled IntArray answers every requested permission with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size))
        val service = start(shadowOf(app).nextStartedService)
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("📍 단체 운행 위치 공유 중", note.extras.getString("android.title"))
        assertEquals("공유 끄기", note.actions[0].title)
        assertTrue(bridge.grpOn("G1"))
        assertFalse(bridge.grpOn("G2"))

        // pos carries latitude, longitude, bearing and speed in km/h: 10 m/s × 3.6 gives the 36.0
        // expected below, and the bearing of 90 passes through.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5, 127.0).apply { bearing = 90f; speed = 10f })
        idle(3_000)
        assertEquals("post $postPath code=G1 tok=T1 pos=[37.5, 127.0, 90.0, 36.0]", nextPost())
        // No new fix is given, yet another post with the same position is expected within 10 s of
        // looper time, so the last fix is sent again.
        idle(10_000)
        assertEquals("post $postPath code=G1 tok=T1 pos=[37.5, 127.0, 90.0, 36.0]", nextPost())

        bridge.grpStop()
        // grpStop is expected to start the service with a stop intent; delivered to the same
        // controller as start id 2, it must post pos=off and stop the service.
        running!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("post $postPath code=G1 tok=T1 pos=off", nextPost())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(bridge.grpOn("G1"))
    }

    @Test fun notificationActionSendsOffAndStops() {
        val service = start(intent("G1", "T1"))
        // The stop action's PendingIntent keeps the intent it wraps; delivering that intent as a
        // start command does what tapping the action would.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        running!!.withIntent(stop).startCommand(0, 2)
        assertEquals("post $postPath code=G1 tok=T1 pos=off", nextPost())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(GroupLocService.running)
    }

    @Test fun serverReplyDecidesWhetherSharingGoesOn() {
        // ENDED is passed to the server on its command line, so posts with this code get ok false
        // with why over.
        val ended = start(intent(ENDED, "T1"))
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5, 127.0))
        idle(3_000)
        assertEquals("post $postPath code=$ENDED tok=T1 pos=[37.5, 127.0, 0.0, 0.0]", nextPost())
        // The reply comes back on another thread, so the test waits 300 ms of real time, then
        // idle(0) runs what the reply queued; the service must stop and clear grpCode.
        Thread.sleep(300); idle(0)
        assertTrue(shadowOf(ended).isStoppedBySelf)
        assertTrue(MainActivity.prefs(app).getString("grpCode", "")!!.isEmpty())
        running!!.destroy()

        val open = start(intent("G1", "T1"))
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5, 127.0))
        idle(3_000)
        nextPost()
        Thread.sleep(300); idle(0)
        assertFalse(shadowOf(open).isStoppedBySelf)
        assertTrue(GroupLocService.running)
    }

    @Test fun sendsOnlyFreshFixesAndKeepsGpsOverNetwork() {
        val now = System.currentTimeMillis()
        // 121 000 ms is one second past the two-minute limit, so this last known fix must not be
        // sent.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            fix(LocationManager.GPS_PROVIDER, 1.0, 1.0).apply { time = now - 121_000 })
        start(intent("G1", "T1"))
        idle(3_000)
        assertNull(posts.poll(1, TimeUnit.SECONDS))   // over 2 minutes old

        val gps = fix(LocationManager.GPS_PROVIDER, 37.5, 127.0)
        lm.simulateLocation(gps)
        idle(5_000)
        // A network fix only 29 s newer than the GPS fix must not replace it, while one 30 s newer
        // does: the first post still carries the GPS position, the next the network one.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.0, 129.0).apply { time = gps.time + 29_000 })
        idle(5_000)
        assertEquals("post $postPath code=G1 tok=T1 pos=[37.5, 127.0, 0.0, 0.0]", nextPost())
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.0, 129.0).apply { time = gps.time + 30_000 })
        idle(10_000)
        assertEquals("post $postPath code=G1 tok=T1 pos=[35.0, 129.0, 0.0, 0.0]", nextPost())
    }

    @Test fun stopsWithoutPostWhenCodeTokenOrPermissionIsMissing() {
        // Three cases: an empty code, an empty token, and null, which means valid extras with fine
        // location denied.
        for (case in listOf(intent("", "T1"), intent("G1", ""), null)) {
            if (case == null) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val service = start(case ?: intent("G1", "T1"))
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertNull(shadowOf(service).lastForegroundNotification)
            // Set to null so tearDown does not destroy this controller a second time.
            running!!.destroy(); running = null
        }
        idle(3_000)
        assertNull(posts.poll(1, TimeUnit.SECONDS))
    }

    @Test fun restartWithoutExtrasReusesSavedGroup() {
        start(intent("G7", "T7", "Saved"))
        running!!.destroy()   // killed by the system; START_STICKY brings it back without extras
        // A start intent without extras must reuse the code and title saved by the first start, as
        // runningCode and the notification text show.
        val again = start(Intent(app, GroupLocService::class.java))
        assertTrue(GroupLocService.running)
        assertEquals("G7", GroupLocService.runningCode)
        assertTrue(shadowOf(again).lastForegroundNotification.extras.getString("android.text")!!.startsWith("Saved"))
    }

    /**
     * Creates the service, delivers the intent as start command id 1 with no flags, and keeps the
     * controller in running.
     */
    private fun start(i: Intent): GroupLocService =
        Robolectric.buildService(GroupLocService::class.java, i).create().startCommand(0, 1)
            .also { running = it }.get()

    private fun intent(code: String, tok: String, title: String = "") =
        Intent(app, GroupLocService::class.java).putExtra("code", code).putExtra("tok", tok).putExtra("title", title)

    /**
     * Stamps both clocks a fix carries, wall time and elapsed realtime, with now, so the fix
     * counts as fresh whichever clock the service checks.
     */
    private fun fix(provider: String, lat: Double, lng: Double) = Location(provider).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Advances the paused main looper's clock by ms and runs each task that falls due, which is
     * how the service's timers fire here.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits in real time because posts come from the reader thread; after 10 s it returns null and
     * the caller's assertEquals fails.
     */
    private fun nextPost(): String? = posts.poll(10, TimeUnit.SECONDS)

    companion object {
        const val ENDED = "OVER1"
        val posts = LinkedBlockingQueue<String>()
        var server: Process? = null
        lateinit var postPath: String

        /** Starts the stand-in on app_url's port; the README's test command points app_url at it. */
        fun startServer() {
            val url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_url))
            assertEquals("app_url must point at this machine (-Dapp.url)", "127.0.0.1", url.host)
            // Drops the last path segment and appends post: a path of /app/index.html gives
            // /app/post, and a path of / gives /post.
            postPath = url.path!!.replace(Regex("[^/]*$"), "") + "post"
            // Runs the server's single source file with the java launcher, passing app_url's port
            // and ENDED as its one ended code; stderr is merged so one reader sees everything.
            val server = ProcessBuilder("java", File("stubs/WebAppServer.java").absolutePath, url.port.toString(), ENDED)
                .redirectErrorStream(true).start().also { server = it }
            val ready = LinkedBlockingQueue<String>()
            Thread {
                // Lines starting with post go to posts for the tests; all others, the start banner
                // and bad post lines among them, go to ready.
                server.inputStream.bufferedReader().forEachLine {
                    if (it.startsWith("post ")) posts.add(it) else ready.add(it)
                }
            }.apply { isDaemon = true }.start()
            // Blocks until the server prints its banner; if nothing comes within 60 s, poll gives
            // null and the !! throws, failing setUp.
            assertTrue(ready.poll(60, TimeUnit.SECONDS)!!.startsWith("web app stand-in"))
        }

        @AfterClass @JvmStatic fun stopServer() { server?.destroy() }
    }
}
