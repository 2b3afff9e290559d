/*
 * Feeds push messages through the phone stub and reads back the notifications that are posted.
 * Each tag keeps at most one notification, which opens its page in MainLauncherActivity. A message
 * without title or body posts nothing. A URL off the site opens the site root. While notifications
 * are not allowed, nothing is posted.
 */
package com.garrerix.app.notify

import android.app.Notification
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.SiteTest
import com.garrerix.stub.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotifyPushTest : SiteTest() {

    /**
     * Reads the intent stored inside the notification's content PendingIntent.
     */
    private fun opens(n: Notification) = shadowOf(n.contentIntent).savedIntent

    @Test
    fun pushedAlertIsOneNotificationPerTagThatOpensItsPage() {
        allowNotifications()
        Phone.push(mapOf("title" to "Game 3", "body" to "HAR leads", "url" to "https://app-host.example/games/103", "tag" to "g103"))
        val first = Phone.notifications().single()
        assertEquals(NotifyService.CHANNEL, first.channelId)
        assertEquals("Game 3", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainLauncherActivity::class.java.name, opens(first).component!!.className)
        assertEquals("https://app-host.example/games/103", opens(first).dataString)

        // A second message with the same tag replaces the first instead of adding another
        // notification.
        Phone.push(mapOf("title" to "Final", "body" to "HAR wins", "url" to "https://app-host.example/games/103", "tag" to "g103"))
        assertEquals("Final", Phone.notifications().single().extras.getString(Notification.EXTRA_TITLE))

        // With neither a title nor a body, nothing is posted for g104, so the count stays at one.
        Phone.push(mapOf("url" to "https://app-host.example/games/104", "tag" to "g104"))
        assertEquals(1, Phone.notifications().size)

        // A URL on another host is swapped for the site root.
        Phone.push(mapOf("body" to "Tip-off soon", "url" to "https://other.example/games/104", "tag" to "g104"))
        // The g103 notification is still shown, so this one is found by its text.
        assertEquals("https://app-host.example/", opens(Phone.notifications().first { it.extras.getString(Notification.EXTRA_TEXT) == "Tip-off soon" }).dataString)
    }

    @Test
    fun nothingIsPostedWhileNotificationsAreBlocked() {
        // No permission was granted in this test, so the message is dropped.
        Phone.push(mapOf("title" to "Game 3", "body" to "HAR leads", "tag" to "g103"))
        assertTrue(Phone.notifications().isEmpty())
    }
}
