/*
 * Turns each incoming push into a stored notification entry and a posted system notification that
 * reopens the app at the right screen. onMessageReceived reads the data map first and falls back
 * to the notification payload, then passes the values to Common.addNotification. It builds a
 * SplashActivity intent that carries the audit extras and wraps it in a PendingIntent with its own
 * request code. It creates the channel on Android 8 and later and then posts the notification.
 * Nothing is kept between messages except the channel, which is created again on every call.
 */
package com.melnetro.qbeta

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the pushes of the server (data: Id, AuditCode, Action, Title, Message, DateTime,
 * Mentions, Picture, Name). Each one is kept with Common.addNotification and posted; tapping it
 * opens SplashActivity with the AuditCode and Action extras, which the start chain hands on until
 * the screen of that Action opens (AuditSync: report, Comment: chat, AuditSchedule and
 * AuditReSchedule: the audit).
 */
class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Missing keys become "" so the later checks and string use never meet null; an empty
        // AuditCode means the tap opens the app with no target screen.
        val sAuditCode = data["AuditCode"] ?: ""
        val sAction = data["Action"] ?: ""
        // Text comes from the data map first, then from the notification block, then falls back to
        // ""; the title ends at the app name, so it is never empty.
        val sMessage = data["Message"] ?: remoteMessage.notification?.body ?: ""
        val sTitle = data["Title"] ?: remoteMessage.notification?.title ?: getString(R.string.app_name)
        Log.e("FCM", "$sAction : $sAuditCode : $sMessage")

        // The notification list keeps the type of the notifications feed, where a comment is
        // "Comments".
        val sType = if (sAction.equals("Comment", true)) "Comments" else sAction
        // The entry id is the server Id, else the FCM message id, else the current time in
        // milliseconds, so an entry always has some key even when the server sends no Id.
        Common.addNotification(applicationContext, data["Id"] ?: remoteMessage.messageId ?: System.currentTimeMillis().toString(),
            sAuditCode, sType, sMessage, data["DateTime"] ?: "", data["Mentions"] ?: "", data["Picture"] ?: "", data["Name"] ?: "")

        val intent = Intent(this, SplashActivity::class.java)
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK drops any
        // running task so the splash start chain runs from the beginning.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (sAuditCode != "") {
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Action", sAction)
        }
        // The remainder keeps the value between 0 and Int.MAX_VALUE - 1, so toInt never turns it
        // negative. The same number is both the PendingIntent request code and the notification
        // id.
        val iNotification = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not replace the
        // extras held by an earlier, still shown notification.
        val pendingIntent = PendingIntent.getActivity(this, iNotification, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel whose id already exists does not
        // make a second one, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setContentTitle(sTitle)
            .setContentText(sMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A different id for each message stacks notifications instead of replacing the previous
        // one.
        manager.notify(iNotification, notification)
    }

    companion object {
        /**
         * Channel id shared by every push notification; the channel is shown under the app name.
         */
        const val CHANNEL_ID = "Notifications"
    }
}
