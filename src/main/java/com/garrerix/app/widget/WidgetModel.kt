/*
 * Turns versioned JSON blobs into immutable widget models and derives the text and timing the
 * widgets display. Every blob goes through obj, which requires "v" to be 1 and, for the team and
 * bracket shapes, a matching "mode". Each of the three parsers then returns null on any failure
 * instead of a partial model. Callers first compute today with today(tz, now) and pass that date
 * to rows, dayLabel, dayWord, whenText and gameByGame, so every relative label uses the widget's
 * zone. gamesIn flattens any shape into games for nextRefreshIn, and defaultBlock, window and
 * rowsOf choose which part of a bracket fits on screen.
 */
package com.garrerix.app.widget

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the widget JSON blobs and derives the rows, labels and refresh
 * timing the widgets show.
 */
object WidgetModel {

    /**
     * Two minutes (120,000 ms), the polling interval nextRefreshIn returns while any game is live
     * or has started without a result.
     */
    const val LIVE_EVERY_MS = 2L * 60 * 1000

    /**
     * The keys are the short zone codes carried in a blob's "tz" field. linkedMapOf keeps them in
     * ET, CT, MT, PT order, and today falls back to the ET entry for any other code.
     */
    val ZONES: Map<String, String> = linkedMapOf(
        "ET" to "America/New_York",
        "CT" to "America/Chicago",
        "MT" to "America/Denver",
        "PT" to "America/Los_Angeles",
    )

    data class Games(
        val mode: String,
        val tz: String,
        val title: String,
        val url: String,
        val games: List<Game>,
        val next: Game?,
    )

    /**
     * won stays null when the JSON value is missing or explicitly null, so callers can tell an
     * undecided series from a lost one.
     */
    data class Series(
        val round: String,
        val len: Int,
        val line: String,
        val stakes: String,
        val done: Boolean,
        val won: Boolean?,
        val teams: List<SeriesTeam>,
        val games: List<Game>,
    )

    data class SeriesTeam(
        val id: Long?, val name: String, val abbr: String,
        val seed: Int?, val wins: Int, val color: String,
    )

    data class TeamView(
        val found: Boolean,
        val tz: String,
        val title: String,
        val league: String,
        val teamId: Long,
        val series: Series?,
        val game: Game?,
        val url: String,
    )

    /** The bracket, trimmed for the widget: blocks, and the rounds inside them. */
    data class BracketView(
        val found: Boolean,
        val tz: String,
        val title: String,
        val league: String,
        val live: Int,
        val blocks: List<Block>,
        val url: String,
    )

    data class Block(val side: String, val cols: List<Col>)

    data class Col(val stage: String, val done: Boolean, val matchups: List<Matchup>)

    data class Matchup(
        val label: String,
        val teams: List<BTeam>,
        val series: Int,
        val line: String,
        val live: Boolean,
        val done: Boolean,
        val next: Game?,
        val url: String,
    )

    data class BTeam(
        val abbr: String,
        val name: String,
        val seed: Int?,
        val value: Int?,
        val won: Boolean,
        val tbd: Boolean,
    )

    /**
     * ts is compared with nowMs / 1000 in nextRefreshIn, so it holds epoch seconds. day is
     * compared as text with LocalDate.toString(), which only works when it is an ISO yyyy-MM-dd
     * string.
     */
    data class Game(
        val id: Long,
        val ts: Long,
        val tba: Boolean,
        val day: String,
        val time: String,
        val status: String,         // pre | in | post
        val detail: String,
        val neutral: Boolean,
        val league: String,
        val round: String,
        val series: String,
        val stakes: String,
        val big: Boolean,
        val away: Team,
        val home: Team,
        val tv: String,
        val url: String,
    ) {
        // status defaults to "pre" in game(), so a game with no status reads as neither live nor
        // final.
        val live: Boolean get() = status == "in"
        val `final`: Boolean get() = status == "post"
    }

    data class Team(
        val id: Long?, val name: String, val abbr: String,
        val seed: Int?, val score: Int?, val color: String,
    )

    /**
     * rows() emits a Day header before each run of Items that share a day, so a header is always
     * followed by at least one Item.
     */
    sealed class Row {
        data class Day(val label: String, val isToday: Boolean) : Row()
        data class Item(val game: Game) : Row()
    }

    /**
     * optInt("v") yields 0 when the key is absent, so an unversioned blob is rejected the same way
     * as a wrong version. Parse errors are swallowed and also become null.
     */
    private fun obj(json: String?, mode: String? = null): JSONObject? {
        if (json.isNullOrBlank()) return null
        return try {
            val o = JSONObject(json)
            if (o.optInt("v") != 1) return null
            if (mode != null && o.optString("mode") != mode) return null
            o
        } catch (_: Exception) { null }
    }

    /** null on malformed input. */
    fun parse(json: String?): Games? {
        // No mode is passed here, so a blob of any mode is accepted as long as it carries a
        // "games" array.
        val o = obj(json) ?: return null
        return try {
            // A missing "games" array makes the whole parse fail, whereas an empty array yields a
            // model with no games.
            val arr = o.optJSONArray("games") ?: return null
            Games(
                mode = o.optString("mode", "upcoming"),
                tz = o.optString("tz", "ET"),
                title = o.optString("title"),
                url = o.optString("url", "/"),
                games = games(arr),
                next = o.optJSONObject("next")?.let(::game),
            )
        } catch (_: Exception) { null }
    }

    fun parseTeam(json: String?): TeamView? {
        // teamId falls back to 0 when the "team" object is absent, so 0 rather than null marks an
        // unknown team.
        val o = obj(json, "team") ?: return null
        return try {
            val s = o.optJSONObject("series")
            TeamView(
                found = o.optBoolean("found"),
                tz = o.optString("tz", "ET"),
                title = o.optString("title"),
                league = o.optString("league"),
                teamId = o.optJSONObject("team")?.optLong("id") ?: 0,
                series = s?.let {
                    // A Series is built only when the blob has a "series" object. Team names
                    // default to "TBD" when blank.
                    Series(
                        round = it.optString("round"),
                        len = it.optInt("len"),
                        line = it.optString("line"),
                        stakes = it.optString("stakes"),
                        done = it.optBoolean("done"),
                        won = if (it.isNull("won")) null else it.optBoolean("won"),
                        teams = list(it.optJSONArray("teams")) { t ->
                            SeriesTeam(
                                id = if (t.isNull("id")) null else t.optLong("id"),
                                name = t.optString("name").ifEmpty { "TBD" },
                                abbr = t.optString("abbr"),
                                seed = intOrNull(t, "seed"),
                                wins = t.optInt("wins"),
                                color = t.optString("color"),
                            )
                        },
                        games = games(it.optJSONArray("games")),
                    )
                },
                game = o.optJSONObject("game")?.let(::game),
                url = o.optString("url", "/"),
            )
        } catch (_: Exception) { null }
    }

    fun parseBracket(json: String?): BracketView? {
        // Blocks, columns, matchups and teams are each read through list, so a missing array at
        // any level gives an empty list instead of a failure.
        val o = obj(json, "bracket") ?: return null
        return try {
            BracketView(
                found = o.optBoolean("found"),
                tz = o.optString("tz", "ET"),
                title = o.optString("title"),
                league = o.optString("league"),
                live = o.optInt("live"),
                blocks = list(o.optJSONArray("blocks")) { b ->
                    Block(b.optString("side"), list(b.optJSONArray("cols")) { c ->
                        Col(c.optString("stage"), c.optBoolean("done"),
                            list(c.optJSONArray("matchups")) { m ->
                                Matchup(
                                    label = m.optString("label"),
                                    teams = list(m.optJSONArray("teams")) { t ->
                                        BTeam(
                                            abbr = t.optString("abbr").ifEmpty { "TBD" },
                                            name = t.optString("name"),
                                            seed = intOrNull(t, "seed"),
                                            value = intOrNull(t, "value"),
                                            won = t.optBoolean("won"),
                                            tbd = t.optBoolean("tbd"),
                                        )
                                    },
                                    series = m.optInt("series"),
                                    line = m.optString("line"),
                                    live = m.optBoolean("live"),
                                    done = m.optBoolean("done"),
                                    next = m.optJSONObject("next")?.let(::game),
                                    url = m.optString("url"),
                                )
                            })
                    })
                },
                url = o.optString("url", "/bracket"),
            )
        } catch (_: Exception) { null }
    }

    /** True when the blob parses as the shape the given mode expects. */
    fun valid(mode: String, json: String?): Boolean = when (mode) {
        "team" -> parseTeam(json) != null
        "bracket" -> parseBracket(json) != null
        else -> parse(json) != null
    }

    /** Every game the blob carries. */
    fun gamesIn(mode: String, json: String?): List<Game> = when (mode) {
        "team" -> parseTeam(json)?.let { (it.series?.games ?: emptyList()) + listOfNotNull(it.game) }
            ?: emptyList()
        "bracket" -> parseBracket(json)?.blocks?.flatMap { b ->
            b.cols.flatMap { c -> c.matchups.mapNotNull { m -> m.next } }
        } ?: emptyList()
        else -> parse(json)?.let { it.games + listOfNotNull(it.next) } ?: emptyList()
    }

    /**
     * Entries that are not JSON objects are skipped silently. For example, [{}, 5, {}] maps to two
     * elements.
     */
    private fun <T> list(arr: JSONArray?, f: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }.map(f)
    }

    /**
     * Every game list in all three shapes is built through game(), so the defaults are the same
     * everywhere.
     */
    private fun games(arr: JSONArray?): List<Game> = list(arr, ::game)

    /**
     * This keeps an absent or null key distinct from 0. A present but non-numeric value still
     * comes back as 0, because optInt falls back to that.
     */
    private fun intOrNull(o: JSONObject, k: String): Int? =
        if (o.has(k) && !o.isNull(k)) o.optInt(k) else null

    /**
     * Missing fields fall back to optString's empty string, optLong's 0 and optBoolean's false.
     * Only status gets "pre".
     */
    private fun game(o: JSONObject) = Game(
        id = o.optLong("id"),
        ts = o.optLong("ts"),
        tba = o.optBoolean("tba"),
        day = o.optString("day"),
        time = o.optString("time"),
        status = o.optString("status", "pre"),
        detail = o.optString("detail"),
        neutral = o.optBoolean("neutral"),
        league = o.optString("league"),
        round = o.optString("round"),
        series = o.optString("series"),
        stakes = o.optString("stakes"),
        big = o.optBoolean("big"),
        away = team(o.optJSONObject("away")),
        home = team(o.optJSONObject("home")),
        tv = o.optString("tv"),
        url = o.optString("url"),
    )

    /**
     * A missing side object gives a placeholder team named "TBD" with an empty abbreviation and
     * null id, seed and score.
     */
    private fun team(o: JSONObject?) = Team(
        id = if (o == null || o.isNull("id")) null else o.optLong("id"),
        name = (o?.optString("name") ?: "").ifEmpty { "TBD" },
        abbr = o?.optString("abbr") ?: "",
        seed = if (o == null) null else intOrNull(o, "seed"),
        score = if (o == null) null else intOrNull(o, "score"),
        color = o?.optString("color") ?: "",
    )

    /** Today in one of the tracked zones, ET when the zone is unknown. */
    fun today(tz: String, nowMs: Long): LocalDate =
        Instant.ofEpochMilli(nowMs).atZone(ZoneId.of(ZONES[tz] ?: ZONES.getValue("ET"))).toLocalDate()

    /**
     * ISO date strings sort the same way as the dates they hold, so plain string comparison picks
     * the earliest relevant day. Today counts only while it still has an unfinished game. For
     * example, if today's games are all final and the next game is tomorrow, tomorrow is returned.
     * The result is null when no such day exists.
     */
    fun startDay(games: List<Game>, today: LocalDate): String? {
        val iso = today.toString()
        return games
            .filter { it.day > iso || (it.day == iso && !it.final) }
            .minOfOrNull { it.day }
    }

    /**
     * This assumes data.games is ordered by day. max limits Item rows only, not headers. For
     * example, with max = 3 and two games on each of two days, the output is Day, Item, Item, Day,
     * Item. Finished games on the start day are still listed, because only earlier days are
     * skipped.
     */
    fun rows(data: Games?, today: LocalDate, max: Int = 100): List<Row> {
        data ?: return emptyList()
        val start = startDay(data.games, today) ?: return emptyList()
        val out = mutableListOf<Row>()
        var day: String? = null
        var count = 0
        for (g in data.games) {
            if (g.day < start) continue
            if (count >= max) break
            if (g.day != day) {
                day = g.day
                out += Row.Day(dayLabel(g.day, today), g.day == today.toString())
            }
            out += Row.Item(g)
            count += 1
        }
        return out
    }

    fun dayLabel(day: String, today: LocalDate): String {
        // A day that is not an ISO date is returned as is.
        val d = try { LocalDate.parse(day) } catch (_: Exception) { return day }
        // Locale.US keeps weekday and month names in English whatever the device locale.
        val short = d.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))
        return when {
            d == today -> "Today · $short"
            d == today.plusDays(1) -> "Tomorrow · $short"
            else -> short
        }
    }

    /** One word for a day: Today / Tomorrow / weekday name for the week ahead /
     *  weekday and date past that. */
    fun dayWord(day: String, today: LocalDate): String {
        val d = try { LocalDate.parse(day) } catch (_: Exception) { return day }
        return when {
            d == today -> "Today"
            d == today.plusDays(1) -> "Tomorrow"
            // This branch covers two to six days ahead. Days seven or more ahead, and past days,
            // fall through to the weekday with the date.
            d.isAfter(today) && d.isBefore(today.plusDays(7)) ->
                d.format(DateTimeFormatter.ofPattern("EEE", Locale.US))
            else -> d.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))
        }
    }

    /**
     * The result is the day word followed by either " (time TBA)" or the game's time and the zone
     * code, for example "Tomorrow 7:00 PM ET" if time holds "7:00 PM".
     */
    fun whenText(g: Game, today: LocalDate, tz: String): String {
        return dayWord(g.day, today) + if (g.tba) " (time TBA)" else " ${g.time} $tz"
    }

    fun teamLabel(t: Team): String {
        return if (t.seed != null) "(${t.seed}) ${t.name}" else t.name
    }

    fun matchup(g: Game): String {
        // "vs" marks a neutral site. Otherwise the away team is listed first, followed by "at" and
        // the home team.
        return teamLabel(g.away) + (if (g.neutral) " vs " else " at ") + teamLabel(g.home)
    }

    /**
     * Live and final states replace the clock time. Scheduled games show the stored time text
     * unchanged.
     */
    fun timeText(g: Game): String {
        if (g.live) return "LIVE"
        if (g.final) return "Final"
        return g.time
    }

    fun shortLabel(abbr: String, name: String, seed: Int?): String {
        // The abbreviation is preferred and the full name is used only when the abbreviation is
        // empty.
        val s = if (abbr.isNotEmpty()) abbr else name
        return if (seed != null) "($seed) $s" else s
    }

    /** Game-by-game summary of a series: winner and score for finished games,
     *  "live" for a game in progress, else the day it is played. */
    fun gameByGame(s: Series, today: LocalDate): String {
        // The number comes from a "Game N" round text, else from the game's position plus one.
        // Entries are joined with " · ".
        return s.games.mapIndexed { i, g ->
            val n = gameNumber(g) ?: i + 1
            val label = "G$n"
            val aw = g.away.score
            val hw = g.home.score
            if (g.final && aw != null && hw != null) {
                // A tie goes to the away team because of >=. For example, a final with away 3 and
                // home 5 gives "G2 <home abbr> 5–3".
                val (winner, wscore, lscore) = if (aw >= hw) Triple(g.away, aw, hw) else Triple(g.home, hw, aw)
                "$label ${winner.abbr.ifEmpty { winner.name }} $wscore–$lscore"
            } else if (g.live) {
                "$label live"
            } else {
                // The clock time is appended only for today's games with a known time. Other days
                // show just the day word.
                val day = dayWord(g.day, today)
                "$label $day${if (!g.tba && g.day == today.toString()) " ${g.time}" else ""}"
            }
        }.joinToString(" · ")
    }

    /** The game number from a round like "Game 3", or null. */
    fun gameNumber(g: Game): Int? = Regex("""Game (\d+)""").find(g.round)?.groupValues?.get(1)?.toIntOrNull()

    /** The block the screen opens on: the one last chosen, else the first with
     *  an unfinished round, else the last. 0 when there are no blocks. */
    fun defaultBlock(b: BracketView, chosen: String?): Int {
        // 0 is returned even when there is no block at that index, so callers must check for an
        // empty list themselves.
        if (b.blocks.isEmpty()) return 0
        // A remembered side is used only if it still exists in the current bracket.
        if (chosen != null) b.blocks.indexOfFirst { it.side == chosen }.let { if (it >= 0) return it }
        return b.blocks.indexOfFirst { blk -> blk.cols.any { !it.done } }.let {
            if (it >= 0) it else b.blocks.size - 1
        }
    }

    /** The columns shown: at most maxCols, starting at the first unfinished
     *  round and shifted left so the window stays full at the end. */
    fun window(cols: List<Col>, maxCols: Int): IntRange {
        if (cols.isEmpty()) return IntRange.EMPTY
        // The width is clamped to the range 1 to cols.size, so a request of 0 shows one column and
        // an oversized one shows them all.
        val max = maxCols.coerceIn(1, cols.size)
        // When every round is done, the last column is used as the anchor.
        val first = cols.indexOfFirst { !it.done }.takeIf { it >= 0 } ?: (cols.size - 1)
        // For example, with 5 columns, a width of 3 and the first unfinished column at index 4,
        // min(6, 4) - 3 + 1 = 2, giving 2..4. With the first unfinished at index 1, min(3, 4) - 2
        // = 1, giving 1..3.
        val s = maxOf(0, minOf(first + max - 1, cols.size - 1) - max + 1)
        val e = minOf(cols.size - 1, s + max - 1)
        return s..e
    }

    /** The matchups one column shows, at most maxRows of them in their original
     *  order, live before upcoming before finished when some must be dropped,
     *  and how many were left out. */
    fun rowsOf(col: Col, maxRows: Int): Pair<List<Matchup>, Int> {
        // At least one row is always shown, even if maxRows is 0 or negative.
        val cap = maxOf(1, maxRows)
        if (col.matchups.size <= cap) return col.matchups to 0
        // sortedBy is stable, so ties within a priority keep their original order. The kept
        // indices are then re-filtered to restore column order. For example, with 5 matchups, a
        // cap of 3, a live one at index 4 and unfinished ones at 0 and 2, the result shows 0, 2, 4
        // and reports 2 hidden.
        val keep = col.matchups.withIndex()
            .sortedBy { if (it.value.live) 0 else if (!it.value.done) 1 else 2 }
            .take(cap)
            .map { it.index }.toSet()
        val shown = col.matchups.filterIndexed { i, _ -> i in keep }
        return shown to (col.matchups.size - cap)
    }

    /** Shortens a round name for narrow columns. */
    fun stageShort(stage: String): String {
        // The regex is anchored to the end, so " Series" is removed only as a suffix.
        return stage.replace(Regex(" Series$"), "")
            .replace("Conference ", "Conf. ")
            .replace("Championship", "Champ.")
    }

    /** Milliseconds until the next refresh: LIVE_EVERY_MS while a game is live
     *  or started without a result, else a minute after the soonest scheduled
     *  start, or null when nothing is scheduled. */
    fun nextRefreshIn(games: List<Game>, nowMs: Long): Long? {
        // ts is in seconds, so now is converted to seconds before comparing.
        val now = nowMs / 1000
        var soonest: Long? = null
        for (g in games) {
            // The first live game ends the scan. No scheduled time can beat the polling interval.
            if (g.live) return LIVE_EVERY_MS                          // already live
            // A game that started up to 6 hours ago without a recorded final keeps polling. Older
            // unfinished games are ignored.
            if (!g.final && !g.tba && now - 6 * 3600 <= g.ts && g.ts <= now) return LIVE_EVERY_MS // past scheduled, final not recorded
            if (!g.final && !g.tba && g.ts > now) {
                // The extra 60 s lets the start register before the refresh. For example, a start
                // 1,800 s away gives 1,800,000 + 60,000 = 1,860,000 ms. TBA and final games never
                // count.
                val d = (g.ts - now) * 1000 + 60000
                if (soonest == null || d < soonest) soonest = d
            }
        }
        return soonest
    }

    /**
     * City names in the zone id are checked first. Otherwise the offset thresholds decide: -4
     * gives ET, -5 gives CT, -6 gives MT and -7 or lower gives PT.
     */
    fun guessZone(zoneId: String, offsetHours: Double): String {
        if (Regex("New_York|Detroit|Indiana|Kentucky|Toronto").containsMatchIn(zoneId)) return "ET"
        if (Regex("Chicago|Winnipeg|Menominee|North_Dakota").containsMatchIn(zoneId)) return "CT"
        if (Regex("Denver|Phoenix|Boise|Edmonton").containsMatchIn(zoneId)) return "MT"
        if (Regex("Los_Angeles|Vancouver").containsMatchIn(zoneId)) return "PT"
        // Any offset above -4.5, positive offsets included, maps to ET.
        if (offsetHours >= -4.5) return "ET"
        if (offsetHours >= -5.5) return "CT"
        if (offsetHours >= -6.5) return "MT"
        return "PT"
    }
}
