/*
 * Drives the connect link from end to end against the site stub, which mints one-time codes and
 * holds the tokens. A fresh code with notifications allowed turns alerts on, stores the
 * registration, and places the FCM token under the install id at the site. Done opens the back
 * path tagged on the site host. Other tests cover a code that has been spent, push turned off on
 * the site, a stopped site, and a malformed code. Blocked notifications lead to settings, and the
 * flow goes on when the screen resumes.
 */
package com.garrerix.app.notify

import android.Manifest
import android.content.res.Configuration
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.R
import com.garrerix.app.SiteTest
import com.garrerix.stub.Phone
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotifyConnectTest : SiteTest() {

    /**
     * The back path /games is the one the last assertion of the first test expects on the host.
     */
    private fun connect(code: String) =
        Phone.start(Phone.linkIntent("pssports://notify/connect?code=$code&back=/games"))

    private fun body(a: android.app.Activity) = a.findViewById<TextView>(R.id.n_body).text.toString()
    private fun title(a: android.app.Activity) = a.findViewById<TextView>(R.id.n_title).text.toString()

    @Test
    fun freshCodeTurnsAlertsOnAndDoneOpensTheBackPath() {
        allowNotifications()
        val controller = connect(site.mintCode())
        val screen = controller.get()
        assertTrue(screen is NotifyActivity)
        assertEquals("Alerts are on", title(screen))
        // Turning the phone keeps the answer rather than spending the one-time code again.
        val asked = site.requests.size
        // Rotation must not send a second register post.
        controller.configurationChange(Configuration(screen.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        Phone.settle()
        assertEquals("Alerts are on", title(controller.get()))
        assertEquals(asked, site.requests.size)
        assertEquals("Version 1.4 (5)", screen.findViewById<TextView>(R.id.n_version).text.toString())
        val store = NotifyStore(Phone.app)
        assertTrue(store.isRegistered())
        val token = FirebaseMessaging.getInstance().token.result
        // The site holds the same token the phone's messaging instance returned, keyed by this
        // install's id.
        assertEquals(token, site.tokenOf(store.installId()))

        screen.findViewById<Button>(R.id.n_done).performClick()
        assertTrue(screen.isFinishing)
        val back = Phone.startedIntents().single()
        assertEquals(MainLauncherActivity::class.java.name, back.component!!.className)
        Phone.start(back)
        // The relative back path is resolved on the site host and then tagged.
        assertEquals("https://app-host.example/games?apk=5", Phone.startedIntents().single().dataString)
    }

    @Test
    fun refusedCodesAndFailuresShowTheirNotices() {
        allowNotifications()
        val code = site.mintCode()
        // The first connect spends the code, so the second use of the same code reads as expired.
        connect(code)
        assertEquals("This link has expired. Get a new one from the site.", body(connect(code).get()))

        // With push off on the site, a fresh code gets the not-ready notice.
        site.pushEnabled = false
        assertEquals("Alerts are not ready on the site yet. Try again later.", body(connect(site.mintCode()).get()))

        // A stopped site ends in the unreachable notice under the failure title.
        site.stop()
        val offline = connect(site.mintCode()).get()
        assertEquals("Alerts were not turned on", title(offline))
        assertEquals("Could not reach the site. Check your connection and try again.", body(offline))

        site.start()
        site.pushEnabled = true
        val asked = site.requests.size
        // A malformed code fails before any request reaches the site, which leaves the request
        // count unchanged.
        val malformed = connect("NOT-A-CODE").get()
        assertEquals("Alerts were not turned on", title(malformed))
        assertEquals(asked, site.requests.size)
        assertEquals(View.VISIBLE, malformed.findViewById<Button>(R.id.n_done).visibility)
    }

    @Test
    fun blockedNotificationsSendToSettingsAndGoOnOnReturn() {
        // Notifications are not allowed in this test, so the screen stops at the blocked notice.
        val controller = connect(site.mintCode())
        val screen = controller.get()
        assertEquals("Notifications are blocked", title(screen))
        val settings = screen.findViewById<Button>(R.id.n_settings)
        assertEquals(View.VISIBLE, settings.visibility)
        assertFalse(NotifyStore(Phone.app).isRegistered())

        settings.performClick()
        val opened = Phone.startedIntents().single()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(Phone.app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        shadowOf(Phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing and resuming runs onResume again, and now that the permission is granted the
        // registration goes ahead.
        controller.pause().resume()
        Phone.settle()
        assertEquals("Alerts are on", title(screen))
        assertTrue(NotifyStore(Phone.app).isRegistered())
    }
}
