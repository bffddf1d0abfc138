/*
 * Turns push messages into local notifications and stores the registration token in MainActivity's
 * preferences. Each message with a title becomes a notification that opens MainActivity when
 * tapped. A message whose data ch is alarm goes to the depart_alarm channel, with alarm sound, a
 * repeating vibration pattern, the insistent flag and a one-minute timeout. Other messages use the
 * baecha channel.
 */
package com.mivatix.baecha

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM 수신 + 토큰 저장. */
class PushService : FirebaseMessagingService() {

    /**
     * Each new token overwrites the previous one under the same key.
     */
    override fun onNewToken(token: String) {
        // 새 토큰 저장.
        MainActivity.prefs(this).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // notification 페이로드가 없으면 data 의 title/body 를 쓴다. 제목이 없으면 표시하지 않음.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body  = msg.notification?.body  ?: msg.data["body"]  ?: ""
        MainActivity.makeChannel(this)
        // Request code 0 with UPDATE_CURRENT makes all pushes share one PendingIntent, which only
        // reopens MainActivity.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // ch: "alarm" 이면 출발알림 채널로 — 알람음·진동.
        val isAlarm = msg.data["ch"] == "alarm"
        val b = NotificationCompat.Builder(this,
            if (isAlarm) MainActivity.ALARM else MainActivity.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_bus)
            .setColor(ContextCompat.getColor(this, R.color.brand))
            .setContentTitle(title)
        b.setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true) // 탭하면 사라짐
            .setContentIntent(pi)
        if (isAlarm) {
            b.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM), android.media.AudioAttributes.USAGE_ALARM)
                .setVibrate(longArrayOf(0, 800, 400, 800, 400, 800))
                .setTimeoutAfter(60_000L) // 1분 후 자동 제거
        }
        val notif = b.build()
        // FLAG_INSISTENT repeats the alarm sound until the user responds or the 60-second timeout
        // removes the notification.
        if (isAlarm) notif.flags = notif.flags or android.app.Notification.FLAG_INSISTENT
        val nm = NotificationManagerCompat.from(this)
        // When notifications are disabled, the message is silently dropped.
        if (!nm.areNotificationsEnabled()) return
        // The id is the current time in milliseconds modulo 100000, e.g. 1234567 gives 34567, so
        // pushes usually get separate notifications; two that map to the same value replace each
        // other. A SecurityException from notify is ignored.
        try { nm.notify((System.currentTimeMillis() % 100000).toInt(), notif) } catch (_: SecurityException) {}
    }
}
