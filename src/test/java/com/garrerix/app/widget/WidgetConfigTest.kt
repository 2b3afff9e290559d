/*
 * Drives the widget settings screen for bound cards. Each test opens WidgetConfigActivity with the
 * configure intent for a widget id, settles until the catalogue has loaded, picks spinner entries
 * by label, and presses Save or Cancel. Results are read from the activity's result code, the
 * saved WidgetConfig, the card's text, the pending jobs and the last request the site saw.
 * Stopping the test site covers the offline path and the cached-catalogue path.
 */
package com.garrerix.app.widget

import android.app.Activity
import android.app.job.JobScheduler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.garrerix.app.R
import com.garrerix.app.SiteTest
import com.garrerix.stub.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetConfigTest : SiteTest() {

    /**
     * The spinner's entries as display strings, in adapter order.
     */
    private fun labels(s: Spinner) = (0 until s.adapter.count).map { s.adapter.getItem(it).toString() }
    /**
     * Fails with the label as the message when that label is not offered, rather than selecting
     * index -1.
     */
    private fun pick(s: Spinner, label: String) = s.setSelection(labels(s).indexOf(label).also { assertTrue(label, it >= 0) })
    private fun open(id: Int) = Robolectric.buildActivity(WidgetConfigActivity::class.java, Phone.configureIntent(id)).setup()

    @Test
    fun teamCardSettingsListTheTeamsAndSaveTheChoice() {
        val id = Phone.bindWidget(TeamWidget::class.java)
        val screen = open(id).get()
        assertEquals("One team", screen.findViewById<TextView>(R.id.c_title).text.toString())
        val save = screen.findViewById<Button>(R.id.c_save)
        val team = screen.findViewById<Spinner>(R.id.c_team)
        // The team list is checked only after settling, because it fills in once the catalogue
        // load has finished.
        Phone.settle()
        assertTrue(labels(team).toString(), labels(team).containsAll(listOf("NBA · River Kings", "NBA · Delta Suns (out)")))
        assertTrue(save.isEnabled)
        pick(team, "NBA · River Kings")
        save.performClick()
        Phone.settle()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // River Kings is saved as team 3, and that id appears in the refresh request as team=3.
        assertEquals(3L, WidgetSync.config(Phone.app, id).team)
        assertTrue(Phone.card(id).contains("River Kings"))
        // Saving leaves exactly one pending job. Running it fetches the card data with the saved
        // team in the query.
        assertEquals(1, Phone.app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
        Phone.runJob()
        assertTrue(site.requests.last(), site.requests.last().endsWith("team=3"))

        // A saved team the catalogue no longer lists is offered again and keeps its name on Save.
        WidgetSync.saveConfig(Phone.app, id, WidgetConfig(team = 99L, teamName = "Old Rivals"))
        val again = open(id).get()
        Phone.settle()
        // The first entry is the saved team. It shows under its saved name, after the prefix and
        // the dot separator.
        assertEquals("Old Rivals", labels(again.findViewById(R.id.c_team)).first().substringAfter(" · "))
        again.findViewById<Button>(R.id.c_save).performClick()
        assertEquals("Old Rivals", WidgetSync.config(Phone.app, id).teamName)
    }

    @Test
    fun upcomingChoicesChangeWhatTheCardShows() {
        val id = Phone.bindWidget(UpcomingWidget::class.java)
        val screen = open(id).get()
        Phone.settle()
        // The Upcoming card has no team choice, so its team group is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.c_team_group).visibility)
        pick(screen.findViewById(R.id.c_sport), "NHL · Hockey")
        pick(screen.findViewById(R.id.c_tz), "Pacific")
        screen.findViewById<CheckBox>(R.id.c_big).isChecked = true
        screen.findViewById<Button>(R.id.c_save).performClick()
        Phone.update(id)
        Phone.runJob()

        // The query lists mode, tz, sport and big in that order. The Pacific pick is sent as PT
        // and the checked box as big=1.
        assertTrue(site.requests.last(), site.requests.last().endsWith("mode=upcoming&tz=PT&sport=nhl&big=1"))
        val card = Phone.card(id)
        assertTrue(card.toString(), card.contains("Upcoming · PT"))
        assertTrue(card.contains("at (1) Glacier Wolves"))
        // A game that appears on the default Upcoming card is absent once the sport filter is NHL.
        assertFalse(card.contains("at (4) Summit Peaks"))
    }

    @Test
    fun offlineUsesTheCachedCatalogueAndCancelLeavesTheCardUnplaced() {
        site.stop()
        val first = open(Phone.bindWidget(TeamWidget::class.java))
        Phone.settle()
        // With the site down and nothing cached, the screen shows the offline note and a single
        // loading placeholder, and Save is disabled.
        assertEquals("Offline: the teams could not be loaded.", first.get().findViewById<TextView>(R.id.c_note).text.toString())
        assertEquals(listOf("Loading teams…"), labels(first.get().findViewById(R.id.c_team)))
        assertFalse(first.get().findViewById<Button>(R.id.c_save).isEnabled)
        first.get().findViewById<Button>(R.id.c_cancel).performClick()
        // Cancel sets RESULT_CANCELED, which tells the home screen not to place the card.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first.get()).resultCode)

        site.start()
        // Opening once while the site is up caches the catalogue. The next opening, with the site
        // down, lists the teams and hides the note.
        open(Phone.bindWidget(TeamWidget::class.java))
        Phone.settle()
        site.stop()
        val cached = open(Phone.bindWidget(TeamWidget::class.java)).get()
        Phone.settle()
        assertTrue(labels(cached.findViewById(R.id.c_team)).contains("NBA · Harbor Hawks"))
        assertEquals(View.GONE, cached.findViewById<View>(R.id.c_note).visibility)
    }
}
