/*
 * Checks what the launcher entry point starts, using the running site stub and the online phone
 * from SiteTest. A plain launch opens the site root tagged with apk=5 and clears the dynamic
 * shortcuts. A link to the site keeps its path, query and fragment. A link to another host falls
 * back to the root. A widget refresh is scheduled at launch only when a card is placed.
 */
package com.garrerix.app

import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import com.garrerix.app.widget.UpcomingWidget
import com.garrerix.stub.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherTest : SiteTest() {

    @Test
    fun launcherIconOpensTheTaggedSiteRootAndDropsDynamicShortcuts() {
        val shortcuts = Phone.app.getSystemService(ShortcutManager::class.java)
        // A dynamic shortcut is added first, so the launch can be seen to remove it.
        shortcuts.addDynamicShortcuts(listOf(ShortcutInfo.Builder(Phone.app, "site_settings").setShortLabel("Site settings")
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/"))).build()))

        Phone.start(Phone.launcherIntent())

        val opened = Phone.startedIntents().single()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Here 5 is the same build number that the version label shows as "(5)".
        assertEquals("https://app-host.example/?apk=5", opened.dataString)
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }

    @Test
    fun siteLinksOpenTheirPageAndOtherHostsTheRoot() {
        val link = Phone.linkIntent("https://app-host.example/games/1?x=1#top")
        assertEquals(MainLauncherActivity::class.java.name, Phone.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Phone.start(link)
        // The tag joins the existing query with & and goes before the fragment.
        assertEquals("https://app-host.example/games/1?x=1&apk=5#top", Phone.startedIntents().single().dataString)

        Phone.start(Phone.siteLinkIntent("https://other.example/games/1"))
        assertEquals("https://app-host.example/?apk=5", Phone.startedIntents().single().dataString)
    }

    @Test
    fun launchRefreshesWidgetsOnlyWhenCardsArePlaced() {
        val jobs = Phone.app.getSystemService(JobScheduler::class.java)
        Phone.start(Phone.launcherIntent())
        // With no card placed, the launch schedules no job.
        assertTrue(jobs.allPendingJobs.isEmpty())

        Phone.bindWidget(UpcomingWidget::class.java)
        Phone.start(Phone.launcherIntent())
        // One placed card is enough for the launch to queue exactly one refresh job.
        assertEquals(1, jobs.allPendingJobs.size)
    }
}
