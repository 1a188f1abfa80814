/*
 * Checks that the app's Firebase messaging service turns a notification push into a posted system
 * notification. The push helper builds a RemoteMessage from a Bundle holding FCM's notification
 * keys and leaves out the title or body when it is null. A push with a title but no body posts
 * nothing. A push with both posts exactly one notification on a single channel, which it creates,
 * and tapping that notification opens the login activity.
 */
package au.gov.brarero.abtc

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import au.gov.brarero.abtc.activities.LoginActivity
import au.gov.brarero.abtc.services.AbtcFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /** A notification payload as FCM delivers it ("gcm.n.e" = 1 marks it as a notification). */
    private fun push(title: String?, body: String?) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        title?.let { putString("gcm.notification.title", it) }
        body?.let { putString("gcm.notification.body", it) }
    })

    @Test
    fun pushWithTitleAndBodyPostsNotificationOpeningLogin() {
        // setupService creates the service and runs its onCreate; the NotificationManager shadow
        // records every notification posted and every channel created.
        val service = Robolectric.setupService(AbtcFirebaseMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(push("Card update", null))
        assertEquals(0, notifications.allNotifications.size)

        service.onMessageReceived(push("Card update", "Your card has been renewed."))
        val posted = notifications.allNotifications.single()
        assertEquals("dha_abtc_notification_channel", posted.channelId)
        assertEquals("Card update", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your card has been renewed.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("dha_abtc_notification_channel", notifications.notificationChannels.single().id)
        // contentIntent is a PendingIntent, and its shadow exposes the Intent it wraps.
        assertEquals(LoginActivity::class.java.name,
            shadowOf(posted.contentIntent).savedIntent.component?.className)
    }
}
