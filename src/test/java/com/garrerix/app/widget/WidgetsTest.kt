/*
 * Exercises the four card types on a simulated home screen against the test site. place binds a
 * widget, saves its default settings, sends an update and runs the widget job, so each test starts
 * from a filled card. Taps go to the view the widget manager holds for the id. Results are read
 * from the card's text, the activities started, the pending jobs, the alarms and the saved
 * per-widget state.
 */
package com.garrerix.app.widget

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterViewFlipper
import android.widget.Button
import android.widget.ListView
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.R
import com.garrerix.app.SiteTest
import com.garrerix.stub.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetsTest : SiteTest() {

    /**
     * A getter, so each use looks up the scheduler from the current application.
     */
    private val jobs get() = Phone.app.getSystemService(JobScheduler::class.java)

    /** Placed as the home screen does it: bound, its settings saved, then updated and refreshed once. */
    private fun place(provider: Class<*>): Int {
        val id = Phone.bindWidget(provider)
        Phone.start(Phone.configureIntent(id)).get().findViewById<Button>(R.id.c_save).performClick()
        Phone.update(id)
        // Placement fails if the widget job does not report that it finished.
        assertTrue(Phone.runJob())
        return id
    }

    private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(Phone.app)).getViewFor(id)

    private fun assertTapAsksForRefresh(id: Int, viewId: Int) {
        // Clears earlier jobs, so the one pending job afterwards can only come from this tap.
        jobs.cancelAll()
        view(id).findViewById<View>(viewId).performClick()
        Phone.settle()
        assertEquals(1, jobs.allPendingJobs.size)
    }

    @Test
    fun upcomingCardListsTodayAndItsTapsOpenPagesOrRefresh() {
        val id = place(UpcomingWidget::class.java)
        val card = Phone.card(id)
        assertTrue(card.toString(), card.any { it.startsWith("Today · ") })
        assertTrue(card.contains("at (4) Summit Peaks"))

        val list = Phone.laidOut(id).findViewById<ListView>(R.id.w_list)
        // Clicks the list's second row. The tap must start exactly one activity: the launcher
        // activity, opened on a game page.
        list.performItemClick(list.getChildAt(1), 1, 1)
        // single() also drains the recorded intents, so each later check sees only the intent from
        // its own tap.
        val row = Phone.startedIntents().single()
        assertEquals(MainLauncherActivity::class.java.name, row.component!!.className)
        assertTrue(row.dataString!!.startsWith("https://app-host.example/games/"))

        view(id).findViewById<View>(R.id.w_header).performClick()
        assertEquals("https://app-host.example/games", Phone.startedIntents().single().dataString)

        view(id).findViewById<View>(R.id.w_settings).performClick()
        val settings = Phone.startedIntents().single()
        assertEquals(WidgetConfigActivity::class.java.name, settings.component!!.className)
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        assertTapAsksForRefresh(id, R.id.w_refresh)
    }

    @Test
    fun liveCardTurnsBetweenGamesAndSchedulesTheLiveCadence() {
        val id = place(LiveWidget::class.java)
        val card = Phone.card(id)
        assertTrue(card.toString(), card.contains("Live · 2 live"))
        assertTrue(card.contains("1 of 2"))
        // Among the pending jobs, the live tick is the one with a minimum latency, which is two
        // minutes here.
        val tick = jobs.allPendingJobs.single { it.minLatencyMillis > 0 }
        assertEquals(120_000L, tick.minLatencyMillis)
        // The redraw alarm's operation is kept so it can be fired by hand after the settings
        // change.
        val redraw = shadowOf(Phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!

        view(id).findViewById<View>(R.id.l_next).performClick()
        Phone.settle()
        assertEquals(1, view(id).findViewById<AdapterViewFlipper>(R.id.l_flip).displayedChild)

        // After the switch to NHL, firing the redraw shows Loading… until the job fetches. The
        // card then reports no live games and names the next one.
        WidgetSync.saveConfig(Phone.app, id, WidgetConfig(sport = "nhl"))
        redraw.send()
        Phone.settle()
        assertTrue(Phone.card(id).contains("Loading…"))
        Phone.runJob()
        val quiet = Phone.card(id)
        assertTrue(quiet.toString(), quiet.contains("No games live right now"))
        assertTrue(quiet.any { it.startsWith("Next: (2) Bay Pilots at (1) Glacier Wolves") })
    }

    @Test
    fun teamCardShowsTheSeriesAndFitsItsHeight() {
        val id = place(TeamWidget::class.java)
        val card = Phone.card(id)
        assertTrue(card.toString(), card.contains("(1) Harbor Hawks ★"))
        assertTrue(card.contains("Series tied 1-1"))
        assertTrue(card.any { it.startsWith("● LIVE") })
        assertTrue(card.any { it.contains("G3 live") })

        // Shrinking the maximum height to 120 drops the G3 line from the card.
        Phone.resize(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120) })
        assertFalse(Phone.card(id).any { it.contains("G3 live") })
    }

    @Test
    fun bracketCardMovesBetweenSides() {
        val id = place(BracketWidget::class.java)
        // The bracket first shows East as side 1 of 2. Tapping next moves to West and saves that
        // side for this widget.
        assertTrue(Phone.card(id).toString(), Phone.card(id).contains("East  ·  1/2"))

        view(id).findViewById<View>(R.id.b_next).performClick()
        Phone.settle()
        assertEquals("West", WidgetSync.side(Phone.app, id))
        val west = Phone.card(id)
        assertTrue(west.toString(), west.contains("West  ·  2/2"))
        assertTrue(west.contains("(3) DEL"))
    }

    @Test
    fun unreachableSiteKeepsFilledCardsAndRetriesSoon() {
        val filled = place(UpcomingWidget::class.java)
        site.stop()
        // Placed while the site is down, the new card has no data and shows the unreachable
        // message.
        val empty = place(TeamWidget::class.java)

        assertTrue(Phone.card(empty).toString(), Phone.card(empty).contains("Site unreachable. Tap to try again."))
        val kept = Phone.card(filled)
        // The filled card keeps its games, and its header adds the time of the last update.
        assertTrue(kept.toString(), kept.any { it.startsWith("Upcoming · ET · updated ") })
        assertTrue(kept.contains("at (4) Summit Peaks"))
        // The only job with a latency is set for one minute, shorter than the two-minute live
        // tick.
        assertEquals(60_000L, jobs.allPendingJobs.single { it.minLatencyMillis > 0 }.minLatencyMillis)

        assertTapAsksForRefresh(empty, R.id.t_empty)
    }

    @Test
    fun deletingCardsForgetsThemAndTheLastCancelsTheRedraw() {
        val live = place(LiveWidget::class.java)
        val team = place(TeamWidget::class.java)
        val alarms = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))

        // Deleting the team card removes its settings and data, but the redraw alarm stays while
        // the live card remains. Deleting that last card cancels the alarm.
        Phone.deleteWidget(team)
        assertFalse(WidgetSync.hasConfig(Phone.app, team))
        assertNull(WidgetSync.json(Phone.app, team))
        assertTrue(alarms.scheduledAlarms.isNotEmpty())

        Phone.deleteWidget(live)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
