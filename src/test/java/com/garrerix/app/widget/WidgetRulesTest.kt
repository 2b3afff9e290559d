/*
 * Tests WidgetModel, WidgetStatus and WidgetConfig as plain functions against a fixed today. Game
 * JSON is built by two helpers: game makes one game object, and blob wraps games in a version 1
 * upcoming payload that WidgetModel.parse reads. The cases cover payload checks, day rows and
 * their headers, when-text for games without a set time, refresh delays, bracket column windows
 * and row limits, time-zone guesses, status labels, and how settings are cleaned, encoded and
 * turned into a query.
 */
package com.garrerix.app.widget

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the cards rest on: parsing, rows, columns, refresh timing, status and settings. */
class WidgetRulesTest {
    private val today = LocalDate.of(2026, 5, 20)

    /**
     * Every game gets the same time text. ts is in epoch seconds, since nextRefreshIn is given the
     * current time as now * 1000 milliseconds.
     */
    private fun game(id: Long, day: String, status: String = "pre", ts: Long = 0, tba: Boolean = false) = JSONObject()
        .put("id", id).put("day", day).put("status", status).put("ts", ts).put("tba", tba).put("time", "7:00 PM")

    private fun blob(vararg games: JSONObject) =
        JSONObject().put("v", 1).put("mode", "upcoming").put("games", JSONArray(games.toList())).toString()

    @Test
    fun blobsAreCheckedForVersionAndShape() {
        // A version other than 1 fails. An upcoming payload needs a games array. A team check
        // fails on a payload whose mode is upcoming. A bracket payload passes with only v and a
        // matching mode.
        assertFalse(WidgetModel.valid("upcoming", """{"v":2,"games":[]}"""))
        assertFalse(WidgetModel.valid("upcoming", """{"v":1}"""))
        assertFalse(WidgetModel.valid("team", """{"v":1,"mode":"upcoming"}"""))
        assertTrue(WidgetModel.valid("bracket", """{"v":1,"mode":"bracket"}"""))
    }

    @Test
    fun rowsStartAtTheFirstDayWithAGameLeft() {
        // Game 1 is on the previous day and is left out. The finished game 2 still shows, because
        // its day still has game 3 to come.
        val data = WidgetModel.parse(blob(
            game(1, "2026-05-19"), game(2, "2026-05-20", "post"), game(3, "2026-05-20"), game(4, "2026-05-22"),
        ))
        val rows = WidgetModel.rows(data, today)
        // Day headers and Items alternate in the rows: index 0 is today's header, 1 and 2 are
        // games 2 and 3, and 3 is the header for the next day with a game.
        assertEquals(WidgetModel.Row.Day("Today · Wed, May 20", true), rows[0])
        assertEquals(listOf(2L, 3L, 4L), rows.filterIsInstance<WidgetModel.Row.Item>().map { it.game.id })
        assertEquals(WidgetModel.Row.Day("Fri, May 22", false), rows[3])
        // A day whose only game is finished produces no rows at all.
        assertTrue(WidgetModel.rows(WidgetModel.parse(blob(game(2, "2026-05-20", "post"))), today).isEmpty())
        // A game with tba set shows its weekday followed by time TBA, instead of its time text.
        assertEquals("Sat (time TBA)", WidgetModel.whenText(WidgetModel.parse(blob(game(5, "2026-05-23", tba = true)))!!.games[0], today, "ET"))
    }

    @Test
    fun refreshFollowsLiveAndUpcomingGames() {
        val now = 1_000_000_000L
        fun next(vararg g: JSONObject) = WidgetModel.nextRefreshIn(WidgetModel.parse(blob(*g))!!.games, now * 1000)
        // A game in progress refreshes at the live rate. So does a pre game whose start passed an
        // hour ago.
        assertEquals(WidgetModel.LIVE_EVERY_MS, next(game(1, "d", "in", now + 9999)))
        assertEquals(WidgetModel.LIVE_EVERY_MS, next(game(1, "d", "pre", now - 3600)))
        // The test expects no refresh when one game started seven hours ago and the other has no
        // set time.
        assertNull(next(game(1, "d", "pre", now - 7 * 3600), game(2, "d", "pre", now + 60, tba = true)))
        // 360,000 ms is 60 s after the earlier start, which is 300 s from now.
        assertEquals(360_000L, next(game(1, "d", "pre", now + 300), game(2, "d", "pre", now + 900)))
    }

    @Test
    fun bracketColumnsAndCardsFitTheirRoom() {
        fun col(done: Boolean, vararg m: Pair<Boolean, Boolean>) = WidgetModel.Col("S", done,
            m.mapIndexed { i, (live, fin) -> WidgetModel.Matchup("m$i", emptyList(), 7, "", live, fin, null, "") })
        val cols = listOf(col(true), col(true), col(true), col(false), col(false))
        // With three finished columns followed by two open ones, a width of 3 gives columns 2 to
        // 4. When all five are done, a width of 1 shows only the last column.
        assertEquals(2..4, WidgetModel.window(cols, 3))
        assertEquals(4..4, WidgetModel.window(listOf(col(true), col(true), col(true), col(true), col(true)), 1))

        // The two unfinished matchups, m1 and m2, fill the room of 2. The finished m0 and m3 are
        // counted as hidden.
        val (shown, hidden) = WidgetModel.rowsOf(col(false, false to true, false to false, true to false, false to true), 2)
        assertEquals(listOf("m1", "m2"), shown.map { it.label })
        assertEquals(2, hidden)

        val view = WidgetModel.BracketView(true, "ET", "", "", 0,
            listOf(WidgetModel.Block("East", listOf(col(true))), WidgetModel.Block("West", listOf(col(false)))), "")
        // With no saved side, or a saved side that no longer exists, the default is block 1, whose
        // column is not done. A saved East is kept at index 0.
        assertEquals(1, WidgetModel.defaultBlock(view, null))
        assertEquals(1, WidgetModel.defaultBlock(view, "Gone"))
        assertEquals(0, WidgetModel.defaultBlock(view, "East"))
        assertEquals("Conf. Finals", WidgetModel.stageShort("Conference Finals Series"))
    }

    @Test
    fun zoneAndStatusRules() {
        assertEquals("CT", WidgetModel.guessZone("America/Winnipeg", -4.0))
        assertEquals("MT", WidgetModel.guessZone("Etc/GMT+6", -6.0))
        assertEquals("PT", WidgetModel.guessZone("Pacific/Honolulu", -10.0))

        val now = 100 * 60_000L
        // Each case changes the flags or times. The expected labels are Offline, None, Updated
        // with the given time, None at exactly STALE_LIVE_MS old with the fourth flag set, and
        // Updated for a time of 1.
        assertEquals(WidgetStatus.Label.Offline, WidgetStatus.label(0, 0, false, false, now))
        assertEquals(WidgetStatus.Label.None, WidgetStatus.label(0, 5, true, false, now))
        assertEquals(WidgetStatus.Label.Updated(now - 1), WidgetStatus.label(now - 1, 1, true, false, now))
        assertEquals(WidgetStatus.Label.None, WidgetStatus.label(now - WidgetStatus.STALE_LIVE_MS, 0, true, true, now))
        assertEquals(WidgetStatus.Label.Updated(1), WidgetStatus.label(1, 0, true, true, now))
        assertEquals(WidgetStatus.Empty.UNREACHABLE, WidgetStatus.empty(1, true))
        assertFalse(WidgetStatus.retryRun(4))
    }

    @Test
    fun settingsAreCleanedAndSentForTheirMode() {
        // clean lowercases the sport and trims text. It replaces the unknown zone XT with ET,
        // turns -4 into 0, and empties a league that contains invalid characters.
        val cfg = WidgetConfig.clean("NBA", "k:cable", "  Hawks & co ", true, "XT", -4, " Harbor ", "Bad League!", "playoffs")
        assertEquals(WidgetConfig("nba", "k:cable", "Hawks & co", true, "ET", 0, "Harbor", "", "playoffs"), cfg)
        // encode and decode round-trip a config, and a broken string decodes to null.
        assertEquals(cfg, WidgetConfig.decode(cfg.encode()))
        assertNull(WidgetConfig.decode("{broken"))
        // Only the fields a mode uses go into its query, and they are URL-encoded: the colon and
        // the ampersand are escaped, and spaces become +.
        assertEquals("mode=upcoming&tz=ET&sport=nba&net=k%3Acable&q=Hawks+%26+co&big=1", cfg.query("upcoming"))
        assertEquals("mode=team&tz=PT&team=3", WidgetConfig(tz = "PT", team = 3, sport = "nba").query("team"))
        assertEquals("mode=bracket&tz=ET&league=nhl&comp=cup", WidgetConfig(league = "nhl", comp = "cup").query("bracket"))
    }
}
