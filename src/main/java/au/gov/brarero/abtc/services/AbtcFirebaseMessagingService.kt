/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * LoginActivity when tapped. onMessageReceived passes a message on to generateNotification only
 * when its notification payload has both a title and a body. generateNotification then builds the
 * tap intent, registers the notification channel on Android 8.0 and later, and posts the
 * notification. Data-only messages and payloads missing a title or body are dropped without a
 * notification.
 */
package au.gov.brarero.abtc.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.activities.LoginActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Basic notification message handler for the ABTC app Firebase notifications.
 */

class AbtcFirebaseMessagingService: FirebaseMessagingService() {

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "dha_abtc_notification_channel"
        const val UAT_PACKAGE_NAME = "au.gov.brarero.abtc.uat"
    }

    override fun onMessageReceived(message: RemoteMessage) {

        if (message.notification != null) {
            if (message.notification!!.title != null && message.notification!!.body != null) {
                generateNotification(
                    message.notification!!.title!!, message.notification!!.body!!
                )
            }
        }
    }

    private fun generateNotification(title: String, message: String) {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TOP means that if LoginActivity is already in the task, the activities above it
        // are closed rather than a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions and stops the
        // receiving side from changing the intent.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(applicationContext,
            NOTIFICATION_CHANNEL_ID
        )
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.notification_icon)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel whose ID already exists does not create a second channel, so
            // calling this on every message is allowed.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                UAT_PACKAGE_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the ID is always 0, a new message replaces any notification still showing. With
        // setOnlyAlertOnce, that replacement does not vibrate again.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
