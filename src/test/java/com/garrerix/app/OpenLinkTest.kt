/*
 * Runs OpenLinkActivity under Robolectric with open links built from an encoded target. An allowed
 * target first shows its host in the title, and only after queued work runs is one intent started
 * to the installed browser package, after which the screen finishes. Refused targets show a notice
 * whose close button ends the screen and start nothing. With no browser, the screen shows its own
 * notice.
 */
package com.garrerix.app

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garrerix.stub.Phone
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenLinkTest {

    /**
     * The target is URL-encoded into the url parameter, matching how fromLink decodes it.
     */
    private fun gate(target: String) = Robolectric.buildActivity(
        OpenLinkActivity::class.java,
        Phone.linkIntent("pssports://open?url=" + URLEncoder.encode(target, "UTF-8")),
    ).setup()

    private fun title(a: OpenLinkActivity) = a.findViewById<TextView>(R.id.o_title).text.toString()

    @Test
    fun allowedTargetIsNamedThenOpenedOnceInAnotherBrowser() {
        Phone.installBrowser()
        val link = Phone.linkIntent("pssports://open?url=" + URLEncoder.encode("https://tally-one.example/scores", "UTF-8"))
        assertEquals(OpenLinkActivity::class.java.name, Phone.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val screen = gate("https://tally-one.example/scores").get()
        assertEquals("Opening tally-one.example…", title(screen))
        // Nothing starts until Phone.settle runs the queued work.
        assertTrue(Phone.startedIntents().isEmpty())

        Phone.settle()

        val opened = Phone.startedIntents().single()
        assertEquals("https://tally-one.example/scores", opened.dataString)
        // The intent names the package that Phone.installBrowser set up.
        assertEquals("org.example.browser", opened.`package`)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refusedTargetsShowTheNoticeAndClose() {
        // In turn: plain http, an unlisted host, and a listed host with a port.
        for (target in listOf("http://tally-one.example/scores", "https://elsewhere.example/", "https://tally-one.example:8443/")) {
            val screen = gate(target).get()
            assertEquals(target, "Link not opened", title(screen))
            val close = screen.findViewById<Button>(R.id.o_close)
            assertEquals(View.VISIBLE, close.visibility)
            close.performClick()
            assertTrue(screen.isFinishing)
        }
        Phone.settle()
        // Even after queued work has run, none of the refused screens started anything.
        assertTrue(Phone.startedIntents().isEmpty())
    }

    @Test
    fun noBrowserShowsTheNoBrowserNotice() {
        // With activity checking on and no browser installed, no activity can handle the view
        // intent.
        shadowOf(Phone.app).checkActivities(true)
        val screen = gate("https://tally-two.example/live").get()
        Phone.settle()
        assertEquals("No browser found", title(screen))
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.o_close).visibility)
    }
}
