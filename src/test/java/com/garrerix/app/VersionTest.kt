/*
 * Drives the version screen through its shortcut against the site stub. By default the site
 * publishes 1.5 (6) while the build is 1.4 (5), so an update is offered. Download hands the bare
 * host to MainLauncherActivity, and the launcher then tags it. Other cases cover the same build,
 * nothing published, and a stopped site. Two quick taps on the retry button send one request.
 */
package com.garrerix.app

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garrerix.stub.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest : SiteTest() {

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun versionShortcutOffersTheNewerBuildAndDownloadOpensTheSite() {
        val screen = Phone.start(Phone.shortcutIntent("version")).get()
        assertTrue(screen is VersionActivity)
        assertEquals("Version 1.4 (5)", text(screen, R.id.v_installed))
        assertEquals("Latest: Version 1.5 (6), Mar 5, 2026", text(screen, R.id.v_latest))
        assertEquals("An update is ready.", text(screen, R.id.v_status))
        val download = screen.findViewById<Button>(R.id.v_download)
        assertEquals(View.VISIBLE, download.visibility)

        // Download starts the launcher activity with the untagged host and closes this screen.
        download.performClick()
        val handed = Phone.startedIntents().single()
        assertEquals(MainLauncherActivity::class.java.name, handed.component!!.className)
        assertEquals("https://app-host.example", handed.dataString)
        assertTrue(screen.isFinishing)
        Phone.start(handed)
        // With no path, the tag is added straight after the host.
        assertEquals("https://app-host.example?apk=5", Phone.startedIntents().single().dataString)
    }

    @Test
    fun sameBuildNothingPublishedAndNoSignal() {
        // The same code as the build means up to date; snake_case keys are read here as well.
        site.version = JSONObject().put("versionCode", 5).put("versionName", "1.4").put("published_at", "2026-01-02")
        var screen = Phone.start(Phone.shortcutIntent("version")).get()
        assertEquals("You are up to date.", text(screen, R.id.v_status))
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.v_download).visibility)

        // A null version makes the stub answer that nothing is published, which still counts as up
        // to date.
        site.version = null
        screen = Phone.start(Phone.shortcutIntent("version")).get()
        assertEquals("No version published yet", text(screen, R.id.v_latest))
        assertEquals("You are up to date.", text(screen, R.id.v_status))

        // A stopped site leaves the latest version unknown and shows the no-signal status.
        site.stop()
        screen = Phone.start(Phone.shortcutIntent("version")).get()
        assertEquals("Latest version unknown", text(screen, R.id.v_latest))
        assertEquals("No signal from the site. Check your connection.", text(screen, R.id.v_status))

        site.start()
        val asked = site.requests.size
        val again = screen.findViewById<Button>(R.id.v_again)
        // Only one retry request reaches the site.
        again.performClick()
        again.performClick()
        Phone.settle()
        assertEquals(asked + 1, site.requests.size)
        assertEquals("You are up to date.", text(screen, R.id.v_status))
    }
}
