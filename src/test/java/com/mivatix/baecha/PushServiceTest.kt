/*
 * Tests PushService by calling handleIntent with the intents Firebase delivers: a NEW_TOKEN
 * intent, whose token extra must be saved in MainActivity.prefs, and RECEIVE intents, whose extras
 * are the message data. A push with ch set to alarm goes to depart_alarm as insistent with a 60 s
 * timeout. Other pushes go to baecha, and tapping either notification opens MainActivity.
 */
package com.mivatix.baecha

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages reach PushService as Firebase hands them on (FirebaseMessagingService.handleIntent). */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    /**
     * Each pair becomes an extra of the receive intent, which is how message data fields arrive.
     */
    private fun push(vararg data: Pair<String, String>) = service.handleIntent(
        Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { putExtra(it.first, it.second) } })

    @Test fun savesTokenAndShowsAlarmPush() {
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
        assertEquals("tok-1", MainActivity.prefs(app).getString("token", ""))

        push("title" to "출발 10분 전", "body" to "버스가 곧 출발합니다", "ch" to "alarm")
        val n = nm.allNotifications.single()
        assertEquals("depart_alarm", n.channelId)
        assertEquals("출발 10분 전", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(60_000L, n.timeoutAfter)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        val alarm = app.getSystemService(NotificationManager::class.java).getNotificationChannel("depart_alarm")
        assertNotNull(alarm.sound)   // sound and vibration come from the channel on API 26+
        assertTrue(alarm.shouldVibrate())
    }

    @Test fun otherPushGoesToMainChannelAndUntitledOrBlockedShowsNothing() {
        push("title" to "공지", "body" to "내용")
        assertEquals("baecha", nm.allNotifications.single().channelId)

        // Neither an untitled push nor one sent while notifications are disabled may post, so the
        // count stays at one.
        push("body" to "제목 없음")
        nm.setNotificationsEnabled(false)
        push("title" to "꺼짐")
        assertEquals(1, nm.allNotifications.size)
    }
}
