/*
 * Runs the push-token sync end to end against the test site. Before each test the app registers
 * through the connect link, and an older token is recorded as already sent. The tests then drive
 * launches and new-token hand-overs and count the token POSTs the site receives. The stored last
 * token and the registration flag show what the app kept.
 */
package com.garrerix.app.notify

import com.garrerix.app.SiteTest
import com.garrerix.stub.Phone
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class NotifySyncTest : SiteTest() {
    private lateinit var store: NotifyStore

    /** Registered through the connect screen, with an older token recorded as sent. */
    @Before
    fun register() {
        allowNotifications()
        Phone.start(Phone.linkIntent("pssports://notify/connect?code=${site.mintCode()}"))
        store = NotifyStore(Phone.app)
        store.saveTokenSent("older-token")
    }

    private fun tokenPosts() = site.requests.count { it == "POST /app/push/token" }

    @Test
    fun launchPostsAChangedTokenOnceAndNewTokensFollow() {
        val current = FirebaseMessaging.getInstance().token.result
        Phone.start(Phone.launcherIntent())
        // The current token differs from the recorded older one, so the first launch posts it
        // once. The second launch finds it unchanged and posts nothing.
        assertEquals(1, tokenPosts())
        assertEquals(current, store.lastToken())
        Phone.start(Phone.launcherIntent())
        assertEquals(1, tokenPosts())

        Phone.newToken("fresh-token")
        assertEquals(2, tokenPosts())
        assertEquals("fresh-token", site.tokenOf(store.installId()))
        assertEquals("fresh-token", store.lastToken())
    }

    @Test
    fun unknownDeviceIsForgottenAndFailuresRetry() {
        // With the site down the post cannot succeed, so the older token stays recorded and the
        // device stays registered.
        site.stop()
        Phone.start(Phone.launcherIntent())
        assertEquals("older-token", store.lastToken())
        assertTrue(store.isRegistered())

        site.start()
        // The site no longer knows this install, so the next token post clears both the
        // registration and the last token.
        site.forgetDevices()
        Phone.newToken("fresh-token")
        assertFalse(store.isRegistered())
        assertEquals(null, store.lastToken())
    }
}
