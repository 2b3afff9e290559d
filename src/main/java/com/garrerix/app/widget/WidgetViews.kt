/*
 * Renders four kinds of home-screen widget (an upcoming-games list, a live-scores flipper, a
 * single-team card and a bracket grid) from each widget's config and cached payload, both read
 * through WidgetSync and parsed by WidgetModel. Every public builder follows the same path: fill
 * the kicker and title, wire the shared header buttons, then either show an empty message or fill
 * the body. List-style widgets hand their rows to a RemoteViewsCompat collection, with one mutable
 * template PendingIntent that each row completes through a fill-in data URI. The team and bracket
 * widgets set their views directly and use the reported widget size to decide which optional lines
 * and how many cards fit. Taps either open https pages in MainLauncherActivity or broadcast the
 * action constants to the widget provider classes.
 */
package com.garrerix.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.RemoteViews
import androidx.core.widget.RemoteViewsCompat
import com.garrerix.app.BuildConfig
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.R
import java.time.LocalDate
import java.util.Date

/**
 * Builds the widgets' RemoteViews from the cached JSON.
 */
object WidgetViews {

    /**
     * Builds the upcoming-games widget for widget id, with day headers and game rows worked out by
     * WidgetModel.rows against today's date in the configured time zone.
     */
    fun upcoming(ctx: Context, id: Int): RemoteViews {
        val root = RemoteViews(ctx.packageName, R.layout.widget_upcoming)
        val cfg = WidgetSync.config(ctx, id)
        val games = WidgetModel.parse(WidgetSync.json(ctx, id))
        val today = WidgetModel.today(cfg.tz, System.currentTimeMillis())
        val rows = WidgetModel.rows(games, today)

        // The kicker names the configured time zone and ends with the freshness suffix from
        // status.
        root.setTextViewText(R.id.w_kicker, ctx.getString(R.string.w_upcoming_kicker, cfg.tz) + status(ctx, id, "upcoming"))
        root.setTextViewText(R.id.w_title, games?.title ?: ctx.getString(R.string.w_loading_title))

        header(ctx, root, id, games?.url ?: "/", UpcomingWidget::class.java)

        // The three cases are checked in order: no parsed payload shows the loading or failure
        // text, a payload with no rows shows the no-games text, and otherwise the message is empty
        // so the list is shown instead.
        val empty = when {
            games == null -> emptyText(ctx, id)
            rows.isEmpty() -> ctx.getString(R.string.w_no_games)
            else -> ""
        }
        root.setTextViewText(R.id.w_empty, empty)
        root.setViewVisibility(R.id.w_empty, if (empty.isEmpty()) View.GONE else View.VISIBLE)
        root.setViewVisibility(R.id.w_list, if (empty.isEmpty()) View.VISIBLE else View.GONE)

        // Without cached data the message refreshes the widget when tapped; with data it opens the
        // tournament page.
        root.setOnClickPendingIntent(R.id.w_empty, if (games == null) refreshIntent(ctx, UpcomingWidget::class.java) else open(ctx, games.url))
        // The offset of 100 keeps this template's request code apart from the settings (plus 300)
        // and live flipper (plus 200) PendingIntents of the same widget id.
        root.setPendingIntentTemplate(R.id.w_list, template(ctx, id + 100))

        // Two view types because rows mix day-header and game layouts. Ids are list positions, so
        // they are not stable across rebuilds.
        val items = RemoteViewsCompat.RemoteCollectionItems.Builder().setHasStableIds(false).setViewTypeCount(2)
        rows.forEachIndexed { i, row -> items.addItem(i.toLong(), row(ctx, row)) }
        RemoteViewsCompat.setRemoteAdapter(ctx, root, id, R.id.w_list, items.build())
        return root
    }

    /**
     * Inflates one collection row: either a day header, or a game with time, teams, scores, TV
     * line and stakes.
     */
    private fun row(ctx: Context, r: WidgetModel.Row): RemoteViews = when (r) {
        is WidgetModel.Row.Day -> RemoteViews(ctx.packageName, R.layout.widget_row_day).apply {
            setTextViewText(R.id.r_day, r.label)
            // Today's header is drawn in the accent colour and other days are dimmed.
            setTextColor(R.id.r_day, ctx.getColor(if (r.isToday) R.color.w_accent else R.color.w_fg2))
        }
        is WidgetModel.Row.Item -> RemoteViews(ctx.packageName, R.layout.widget_row_game).apply {
            val g = r.game
            setTextViewText(R.id.r_time, WidgetModel.timeText(g))
            // A live game's time uses the live colour and a finished one the faintest colour. Live
            // is tested first, so it wins if both flags are set.
            setTextColor(R.id.r_time, ctx.getColor(when {
                g.live -> R.color.w_live
                g.`final` -> R.color.w_fg3
                else -> R.color.w_fg
            }))
            // The detail line is shown only while the game is live.
            setTextViewText(R.id.r_detail, if (g.live) g.detail else "")
            // Text and visibility are set separately, so a live game with an empty detail still
            // hides the line.
            setViewVisibility(R.id.r_detail, if (g.live && g.detail.isNotEmpty()) View.VISIBLE else View.GONE)
            setTextViewText(R.id.r_round, SpannableStringBuilder().apply {
                append(g.league, StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The league is bold; a round, when present, follows after a middle dot, for
                // example "NBA · Semifinal".
                if (g.round.isNotEmpty()) append(" · ").append(g.round)
            })
            team(ctx, this, R.id.r_away, R.id.r_away_score, g.away, g, g.home)
            // The away team is drawn without a prefix. The home line reads "vs" at a neutral site
            // and "at" otherwise.
            team(ctx, this, R.id.r_home, R.id.r_home_score, g.home, g, g.away,
                prefix = if (g.neutral) "vs " else "at ")
            setTextViewText(R.id.r_tv, tvLine(ctx, g))
            // Stakes get a fire prefix and are cleared once the game is final, matching the
            // visibility rule on the next line.
            setTextViewText(R.id.r_stakes, if (g.`final`) "" else g.stakes.takeIf { it.isNotEmpty() }?.let { "🔥 $it" } ?: "")
            setViewVisibility(R.id.r_stakes, if (g.`final` || g.stakes.isEmpty()) View.GONE else View.VISIBLE)
            // Rows whose game has no URL get no fill-in intent.
            if (g.url.isNotEmpty()) setOnClickFillInIntent(R.id.r_root, fill(g.url))
        }
    }

    /** TV as the primary line, with the series label after it. */
    private fun tvLine(ctx: Context, g: WidgetModel.Game): CharSequence {
        // When the game has no TV listing, the TBA string is shown in the faint colour; a real
        // listing uses the accent colour.
        val sb = SpannableStringBuilder()
        val tv = g.tv.ifEmpty { ctx.getString(R.string.w_tv_tba) }
        sb.append(tv, ForegroundColorSpan(ctx.getColor(if (g.tv.isEmpty()) R.color.w_fg3 else R.color.w_accent)),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The plain "Series opener" label is skipped, so only later series states follow the TV
        // text.
        if (g.series.isNotEmpty() && g.series != "Series opener") {
            sb.append(" · ").append(g.series, ForegroundColorSpan(ctx.getColor(R.color.w_fg2)),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /**
     * Draws one side of a game row. A winner exists only in a final game where both scores are
     * known and this side's score is strictly higher. For example, a final 3–1 makes the 3 side
     * bold in full colour and dims the 1 side.
     */
    private fun team(ctx: Context, v: RemoteViews, nameId: Int, scoreId: Int, t: WidgetModel.Team, g: WidgetModel.Game, other: WidgetModel.Team, prefix: String = "") {
        val won = g.`final` && t.score != null && other.score != null && t.score > other.score
        val label = prefix + WidgetModel.teamLabel(t)
        v.setTextViewText(nameId, if (won) bold(label) else label)
        v.setTextColor(nameId, ctx.getColor(if (g.`final` && !won) R.color.w_fg2 else R.color.w_fg))
        v.setTextViewText(scoreId, t.score?.toString() ?: "")
        // Scores are hidden before the game ("pre" status) and whenever this side has no score.
        v.setViewVisibility(scoreId, if (t.score == null || g.status == "pre") View.GONE else View.VISIBLE)
        v.setTextColor(scoreId, ctx.getColor(if (g.`final` && !won) R.color.w_fg2 else R.color.w_fg))
    }

    // ---- Live scores -------------------------------------------------------

    fun live(ctx: Context, id: Int): RemoteViews {
        // Builds the live-scores widget: one card per game in a swipeable collection, or an empty
        // panel pointing to the next game.
        val root = RemoteViews(ctx.packageName, R.layout.widget_live)
        val cfg = WidgetSync.config(ctx, id)
        val games = WidgetModel.parse(WidgetSync.json(ctx, id))
        val today = WidgetModel.today(cfg.tz, System.currentTimeMillis())
        // Every game in the parsed payload is treated as live; a missing payload gives an empty
        // list.
        val live = games?.games.orEmpty()

        // A count is added only when something is live, using the plural resource, for example "·
        // 3 live".
        root.setTextViewText(R.id.w_kicker, ctx.getString(R.string.w_live_kicker) +
            (if (live.isEmpty()) "" else " · " + ctx.resources.getQuantityString(R.plurals.w_live_count, live.size, live.size)) +
            status(ctx, id, "live"))
        root.setTextViewText(R.id.w_title, games?.title ?: ctx.getString(R.string.w_loading_title))

        header(ctx, root, id, games?.url ?: "/", LiveWidget::class.java)

        // Cycling is only meaningful with more than one game.
        val multi = live.size > 1
        root.setViewVisibility(R.id.l_prev, if (multi) View.VISIBLE else View.GONE)
        root.setViewVisibility(R.id.l_next, if (multi) View.VISIBLE else View.GONE)
        // Prev and next intents are attached even when hidden. Their request codes depend on
        // widget id and direction.
        root.setOnClickPendingIntent(R.id.l_prev, turnIntent(ctx, id, ACTION_PREV))
        root.setOnClickPendingIntent(R.id.l_next, turnIntent(ctx, id, ACTION_NEXT))

        if (live.isEmpty()) {
            root.setViewVisibility(R.id.l_flip, View.GONE)
            root.setViewVisibility(R.id.l_empty, View.VISIBLE)
            val next = games?.next
            root.setTextViewText(R.id.l_empty_title, when {
                games == null -> emptyText(ctx, id)
                else -> ctx.getString(R.string.w_none_live)
            })
            // The next-up details join "league round", the when text and the TV listing, dropping
            // blank parts. An empty league and round collapse to a single space, which isBlank
            // removes.
            root.setTextViewText(R.id.l_empty_next, if (next == null) "" else ctx.getString(R.string.w_next_up,
                WidgetModel.matchup(next),
                listOf("${next.league} ${next.round}", WidgetModel.whenText(next, today, cfg.tz), next.tv)
                    .filter { it.isNotBlank() }.joinToString(" · ")))
            root.setViewVisibility(R.id.l_empty_next, if (next == null) View.GONE else View.VISIBLE)
            // With nothing live, a tap opens the next game, or else the tournament.
            root.setOnClickPendingIntent(R.id.l_empty,
                if (games == null) refreshIntent(ctx, LiveWidget::class.java)
                else if (next != null) open(ctx, next.url) else open(ctx, games.url))
            // Returning here skips the collection adapter, so an empty widget has no flipper
            // items.
            return root
        }

        root.setViewVisibility(R.id.l_empty, View.GONE)
        root.setViewVisibility(R.id.l_flip, View.VISIBLE)
        root.setPendingIntentTemplate(R.id.l_flip, template(ctx, id + 200))
        // Items are keyed by game id and marked stable, so the flipper can keep its place across
        // rebuilds while the same games stay live.
        val items = RemoteViewsCompat.RemoteCollectionItems.Builder().setHasStableIds(true).setViewTypeCount(1)
        live.forEachIndexed { i, g -> items.addItem(g.id, liveItem(ctx, g, i, live.size)) }
        RemoteViewsCompat.setRemoteAdapter(ctx, root, id, R.id.l_flip, items.build())
        return root
    }

    /**
     * Builds one flipper card. i is zero-based and n is the number of live games, used for the
     * position label.
     */
    private fun liveItem(ctx: Context, g: WidgetModel.Game, i: Int, n: Int): RemoteViews =
        RemoteViews(ctx.packageName, R.layout.widget_live_item).apply {
            setTextViewText(R.id.i_detail, g.detail.ifEmpty { ctx.getString(R.string.w_live) })
            // The position shows only with several games; the second of three passes 2 and 3 to
            // the w_of string.
            setTextViewText(R.id.i_pos, if (n > 1) ctx.getString(R.string.w_of, i + 1, n) else "")
            setTextViewText(R.id.i_round, listOf(g.league, g.round).filter { it.isNotEmpty() }.joinToString(" · "))
            side(ctx, this, R.id.i_away_bar, R.id.i_away, R.id.i_away_score, g.away, g.home)
            side(ctx, this, R.id.i_home_bar, R.id.i_home, R.id.i_home_score, g.home, g.away)
            setTextViewText(R.id.i_tv, tvLine(ctx, g))
            if (g.url.isNotEmpty()) setOnClickFillInIntent(R.id.i_root, fill(g.url))
        }

    /**
     * Draws one team's colour bar, name and score on a live card. Unlike the game rows, the leader
     * here is marked without any final check.
     */
    private fun side(ctx: Context, v: RemoteViews, barId: Int, nameId: Int, scoreId: Int, t: WidgetModel.Team, other: WidgetModel.Team) {
        v.setInt(barId, "setBackgroundColor", teamColor(ctx, t.color))
        val won = t.score != null && other.score != null && t.score > other.score
        v.setTextViewText(nameId, if (won) bold(WidgetModel.teamLabel(t)) else WidgetModel.teamLabel(t))
        // An unknown score shows an en dash instead of a blank.
        v.setTextViewText(scoreId, t.score?.toString() ?: "–")
        // Equal scores, including both unknown, stay full colour; only the trailing side is
        // dimmed.
        v.setTextColor(scoreId, ctx.getColor(if (won || t.score == other.score) R.color.w_fg else R.color.w_fg2))
    }

    // ---- One team ----------------------------------------------------------

    fun team(ctx: Context, id: Int): RemoteViews {
        // Builds the single-team widget, which shows the team's current series when it has exactly
        // two teams and otherwise its current game.
        val root = RemoteViews(ctx.packageName, R.layout.widget_team)
        val cfg = WidgetSync.config(ctx, id)
        val t = WidgetModel.parseTeam(WidgetSync.json(ctx, id))
        val today = WidgetModel.today(cfg.tz, System.currentTimeMillis())
        // Only the height is used here, to gate the stakes and game-by-game lines.
        val height = size(ctx, id).second

        val series = t?.series
        val game = t?.game
        // The kicker joins the league and a round (the series round is preferred over the game
        // round), and falls back to the generic team kicker when both are empty.
        root.setTextViewText(R.id.w_kicker, listOf(t?.league ?: "", series?.round ?: game?.round ?: "")
            .filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { ctx.getString(R.string.w_team_kicker) } +
            status(ctx, id, "team"))
        // The payload title is used only when the team was found. Otherwise the configured team
        // name is shown, or the loading title when that name is empty too.
        root.setTextViewText(R.id.w_title, t?.title?.takeIf { t.found }
            ?: cfg.teamName.ifEmpty { ctx.getString(R.string.w_loading_title) })
        header(ctx, root, id, t?.url ?: "/", TeamWidget::class.java)

        val empty = when {
            t == null -> emptyText(ctx, id)
            !t.found -> ctx.getString(R.string.w_team_gone)
            // A found team with neither series nor game shows the no-games text naming the team.
            series == null && game == null -> ctx.getString(R.string.w_team_none, t.title)
            else -> ""
        }
        root.setTextViewText(R.id.t_empty, empty)
        root.setViewVisibility(R.id.t_empty, if (empty.isEmpty()) View.GONE else View.VISIBLE)
        root.setViewVisibility(R.id.t_body, if (empty.isEmpty()) View.VISIBLE else View.GONE)
        root.setOnClickPendingIntent(R.id.t_empty,
            if (t == null) refreshIntent(ctx, TeamWidget::class.java) else open(ctx, t.url))
        // From here on, t is non-null and there is something to draw.
        if (empty.isNotEmpty() || t == null) return root
        root.setOnClickPendingIntent(R.id.t_body, open(ctx, t.url))

        // A bar on the left edge carries each team's colour.
        if (series != null && series.teams.size == 2) {
            // A team leads only with the most wins and someone behind it.
            val top = series.teams.maxOf { it.wins }
            // Index 0 fills the upper slot and index 1 the lower slot. The configured team is
            // marked with a star by matching its id.
            series.teams.forEachIndexed { i, s ->
                val (bar, name, score) = if (i == 0) Triple(R.id.t_a_bar, R.id.t_a_name, R.id.t_a_val)
                                         else Triple(R.id.t_h_bar, R.id.t_h_name, R.id.t_h_val)
                // With 3 and 1 wins, top is 3 and only the first team leads. With 2 and 2 nobody
                // trails, so neither leads.
                val lead = s.wins == top && series.teams.any { it.wins < top }
                // Gold marks the leader only once the series is done; in a finished series,
                // everyone but the gold team is dimmed.
                val gold = series.done && lead
                root.setInt(bar, "setBackgroundColor", teamColor(ctx, s.color))
                root.setTextViewText(name, "${WidgetModel.shortLabel("", s.name, s.seed)}${if (s.id != null && s.id == t.teamId) " ★" else ""}"
                    .let { l -> if (lead) bold(l) else l })
                root.setTextColor(name, ctx.getColor(if (series.done && !gold) R.color.w_fg2 else R.color.w_fg))
                root.setTextViewText(score, s.wins.toString())
                // Tied counts stay full colour; a trailing count is dimmed.
                root.setTextColor(score, ctx.getColor(when {
                    gold -> R.color.w_gold
                    lead -> R.color.w_fg
                    // A tied count, where every team sits on the top value, keeps full colour.
                    series.teams.none { it.wins != top } -> R.color.w_fg
                    else -> R.color.w_fg2
                }))
            }
        } else if (game != null) {
            // The away team fills the upper slot and the home team the lower, and each side is
            // compared against the other for the win.
            listOf(game.away to game.home, game.home to game.away).forEachIndexed { i, (mine, theirs) ->
                val (bar, name, score) = if (i == 0) Triple(R.id.t_a_bar, R.id.t_a_name, R.id.t_a_val)
                                         else Triple(R.id.t_h_bar, R.id.t_h_name, R.id.t_h_val)
                val won = mine.score != null && theirs.score != null && mine.score > theirs.score
                root.setInt(bar, "setBackgroundColor", teamColor(ctx, mine.color))
                root.setTextViewText(name, WidgetModel.teamLabel(mine)
                    .let { "$it${if (mine.id != null && mine.id == t.teamId) " ★" else ""}" }
                    .let { l -> if (won) bold(l) else l })
                root.setTextColor(name, ctx.getColor(if (game.`final` && !won) R.color.w_fg2 else R.color.w_fg))
                // Before the game ("pre") no score is shown, even if one is present.
                root.setTextViewText(score, if (game.status == "pre") "" else mine.score?.toString() ?: "")
                // The winner of a final game is gold and a leader in an unfinished game is full
                // colour. Everyone else, including both sides of a tie, is dimmed.
                root.setTextColor(score, ctx.getColor(if (game.`final` && won) R.color.w_gold else if (won) R.color.w_fg else R.color.w_fg2))
            }
        }

        root.setTextViewText(R.id.t_line, when {
            // A series without its own line falls back to the best-of text built from the series
            // length.
            series != null -> series.line.ifEmpty { ctx.getString(R.string.w_best_of, series.len) }
            game != null -> game.round
            else -> ""
        })

        // The headline line: a live game overrides the series result, and with
        // nothing in progress it shows the next scheduled game.
        val headline = when {
            // The cases are checked top to bottom: a live game, a finished series, a final game,
            // any other game, then nothing.
            game != null && game.live -> {
                SpannableStringBuilder().apply {
                    append("● ${ctx.getString(R.string.w_live)}${if (game.detail.isEmpty()) "" else " · ${game.detail}"}",
                        ForegroundColorSpan(ctx.getColor(R.color.w_live)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The game number is appended only when WidgetModel.gameNumber finds one.
                    WidgetModel.gameNumber(game)?.let { append(" · Game $it") }
                    if (game.tv.isNotEmpty()) append(" · ").append(game.tv)
                }
            }
            // A true result shows advances, false shows out, and an unknown result shows the plain
            // final string.
            series != null && series.done -> ctx.getString(
                when (series.won) { true -> R.string.w_team_advances; false -> R.string.w_team_out; null -> R.string.w_final })
            // A detail that is exactly "Final" is dropped, so only other details (such as extra
            // time) follow the final string.
            game != null && game.`final` -> listOf(ctx.getString(R.string.w_final),
                game.detail.takeIf { it != "Final" } ?: "").filter { it.isNotEmpty() }.joinToString(" · ")
            // An upcoming game lists its number when known, the when text, and the TV listing or
            // TBA.
            game != null -> listOf(
                WidgetModel.gameNumber(game)?.let { "Game $it" },
                WidgetModel.whenText(game, today, cfg.tz),
                game.tv.ifEmpty { ctx.getString(R.string.w_tv_tba) },
            ).filterNotNull().joinToString(" · ")
            else -> ""
        }
        root.setTextViewText(R.id.t_next, headline)
        // The line is hidden whenever the headline is empty, which includes the case with neither
        // series nor game.
        root.setViewVisibility(R.id.t_next, if (headline.isEmpty()) View.GONE else View.VISIBLE)

        // Stakes from the series, or else from an unfinished game outside a series.
        val stakes = (series?.stakes?.ifEmpty { null })
            ?: (if (game != null && series == null && !game.`final`) game.stakes.ifEmpty { null } else null)
        // Series stakes come first. Game stakes are used only outside a series and before the game
        // is final.
        root.setTextViewText(R.id.t_stakes, if (stakes == null) "" else "🔥 $stakes")
        // Only shown when the widget is tall enough.
        root.setViewVisibility(R.id.t_stakes, if (stakes != null && height >= 150) View.VISIBLE else View.GONE)

        // Game-by-game results appear only for series with more than one game, and only when the
        // widget is at least 190 dp tall.
        val byGame = if (series != null && series.games.size > 1) WidgetModel.gameByGame(series, today) else ""
        root.setTextViewText(R.id.t_games, byGame)
        root.setViewVisibility(R.id.t_games, if (byGame.isNotEmpty() && height >= 190) View.VISIBLE else View.GONE)
        return root
    }

    // ---- Bracket -----------------------------------------------------------

    fun bracket(ctx: Context, id: Int): RemoteViews {
        // Builds the bracket widget: one block of columns (a side or region) at a time, each
        // column trimmed to as many cards as the height allows.
        val root = RemoteViews(ctx.packageName, R.layout.widget_bracket)
        val cfg = WidgetSync.config(ctx, id)
        val data = WidgetModel.parseBracket(WidgetSync.json(ctx, id))
        val today = WidgetModel.today(cfg.tz, System.currentTimeMillis())
        // Both dimensions default to 250 dp when the launcher reports none.
        val (w, h) = size(ctx, id)

        // A missing payload counts as zero live matches, so the live suffix is left off.
        val liveN = data?.live ?: 0
        root.setTextViewText(R.id.w_kicker, listOf(data?.league ?: "", ctx.getString(R.string.w_bracket_kicker))
            .filter { it.isNotEmpty() }.joinToString(" · ") +
            (if (liveN > 0) " · " + ctx.getString(R.string.w_bracket_live, liveN) else "") +
            status(ctx, id, "bracket"))
        root.setTextViewText(R.id.w_title, data?.title ?: ctx.getString(R.string.w_loading_title))
        // Without a payload the header opens the bracket page rather than the site root.
        header(ctx, root, id, data?.url ?: "/bracket", BracketWidget::class.java)

        // b_cols is emptied before the loop below adds one column view per visible bracket column.
        root.removeAllViews(R.id.b_cols)

        val empty = when {
            data == null -> emptyText(ctx, id)
            !data.found || data.blocks.isEmpty() -> ctx.getString(R.string.w_bracket_none)
            else -> ""
        }
        // Both checks are needed so that data is known non-null afterwards. The early return also
        // hides block navigation.
        if (empty.isNotEmpty() || data == null) {
            root.setTextViewText(R.id.b_empty, empty)
            root.setViewVisibility(R.id.b_empty, View.VISIBLE)
            root.setViewVisibility(R.id.b_nav, View.GONE)
            root.setOnClickPendingIntent(R.id.b_empty,
                if (data == null) refreshIntent(ctx, BracketWidget::class.java) else open(ctx, data.url))
            return root
        }
        root.setViewVisibility(R.id.b_empty, View.GONE)

        // The block to show comes from the side saved for this widget, resolved by
        // WidgetModel.defaultBlock into an index into blocks.
        val pick = WidgetModel.defaultBlock(data, WidgetSync.side(ctx, id))
        val block = data.blocks[pick]
        // Navigation is shown for several blocks, or for a single block that has a side name to
        // display.
        val multi = data.blocks.size > 1 || block.side.isNotEmpty()
        root.setViewVisibility(R.id.b_nav, if (multi) View.VISIBLE else View.GONE)
        // The label is the side name, or the tournament title for an unnamed side, plus a position
        // such as "  ·  2/3" when there are several blocks.
        root.setTextViewText(R.id.b_side, (block.side.ifEmpty { data.title }) +
            if (data.blocks.size > 1) "  ·  ${pick + 1}/${data.blocks.size}" else "")
        // INVISIBLE rather than GONE keeps the arrows' space, so the side label does not shift.
        root.setViewVisibility(R.id.b_prev, if (data.blocks.size > 1) View.VISIBLE else View.INVISIBLE)
        root.setViewVisibility(R.id.b_next, if (data.blocks.size > 1) View.VISIBLE else View.INVISIBLE)
        if (data.blocks.size > 1) {
            val n = data.blocks.size
            // Wraps around at both ends: with pick 0 and 3 blocks, prev targets block 2 and next
            // targets block 1.
            root.setOnClickPendingIntent(R.id.b_prev, sideIntent(ctx, id, data.blocks[(pick - 1 + n) % n].side, 0))
            root.setOnClickPendingIntent(R.id.b_next, sideIntent(ctx, id, data.blocks[(pick + 1) % n].side, 1))
        }

        // Column budget from width, card budget from height.
        val innerW = w - 18
        // With the default width of 250, innerW is 232 and 232 / 78 gives 2 columns; very narrow
        // widgets still get 1.
        val maxCols = maxOf(innerW / 78, 1)
        val cardH = 32
        val innerH = h - 96
        // With the default height of 250, fit is 154, so 154 / 32 allows 4 cards per column. Very
        // short widgets are floored at 60, which allows 1 card.
        val fit = maxOf(innerH, 60)
        // WidgetModel.window picks which column indices to show, within the maxCols limit.
        val range = WidgetModel.window(block.cols, maxCols)

        for (i in range) {
            val col = block.cols[i]
            // rowsOf returns the cards to draw and how many were left out; the count feeds the
            // "more" label.
            val (shown, hidden) = WidgetModel.rowsOf(col, fit / cardH)
            // Card footers only where each card gets at least 50dp.
            val showGap = fit / maxOf(shown.size, 1) >= 50
            val cv = RemoteViews(ctx.packageName, R.layout.widget_bracket_col)
            cv.setTextViewText(R.id.c_stage, WidgetModel.stageShort(col.stage))
            cv.setTextViewText(R.id.c_more, if (hidden > 0) ctx.getString(R.string.w_more, hidden) else "")
            cv.setViewVisibility(R.id.c_more, if (hidden > 0) View.VISIBLE else View.GONE)
            for (m in shown) cv.addView(R.id.c_matches, matchCard(ctx, m, showGap, today, cfg.tz, data.url))
            root.addView(R.id.b_cols, cv)
        }

        return root
    }

    /**
     * Draws one matchup card. foot switches the label and footer lines, and fallback is the page
     * opened when the matchup has no URL of its own.
     */
    private fun matchCard(ctx: Context, m: WidgetModel.Matchup, foot: Boolean,
                          today: LocalDate, tz: String, fallback: String): RemoteViews =
        RemoteViews(ctx.packageName, R.layout.widget_bracket_match).apply {
            // Live takes precedence over a big upcoming game when choosing the card background.
            setInt(R.id.m_card, "setBackgroundResource", when {
                m.live -> R.drawable.w_card_live
                m.next?.big == true -> R.drawable.w_card_big
                else -> R.drawable.w_card
            })
            setTextViewText(R.id.m_label, m.label)
            setViewVisibility(R.id.m_label, if (m.label.isEmpty() || !foot) View.GONE else View.VISIBLE)

            // In a series matchup, values show once it is done or any team has a win; a
            // best-of-seven at 0–0 stays blank. Single games show values as soon as any score
            // exists.
            val showScores = if (m.series > 0) m.done || m.teams.sumOf { it.value ?: 0 } > 0
                             else m.teams.any { it.value != null }
            listOf(R.id.m_a to R.id.m_av, R.id.m_h to R.id.m_hv).forEachIndexed { i, (nameId, valId) ->
                val t = m.teams.getOrNull(i) ?: return@forEachIndexed
                val label = WidgetModel.shortLabel(t.abbr, t.name, t.seed)
                setTextViewText(nameId, if (t.won) bold(label) else label)
                setTextColor(nameId, ctx.getColor(when {
                    t.won -> R.color.w_gold
                    // Teams still to be decided, and losers of a finished matchup, use the
                    // faintest colour; the winner is gold.
                    t.tbd || (m.done && !t.won) -> R.color.w_fg3
                    else -> R.color.w_fg
                }))
                // Values stay blank until there is a score or win count to show.
                setTextViewText(valId, if (showScores) (t.value?.toString() ?: "") else "")
                setTextColor(valId, ctx.getColor(when {
                    t.won -> R.color.w_gold
                    t.tbd || (m.done && !t.won) -> R.color.w_fg3
                    else -> R.color.w_fg
                }))
            }

            val footer = when {
                !foot -> ""
                m.live -> SpannableStringBuilder().apply {
                    append("● ${ctx.getString(R.string.w_live)}", ForegroundColorSpan(ctx.getColor(R.color.w_live)),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The footer lists the game number as "G4", then the day word and time, where a
                // time such as "7:00 PM" is shortened to "7 PM" and dropped entirely when TBA.
                // Last comes the first TV network before any " · ".
                m.next != null && !m.done -> listOf(
                    WidgetModel.gameNumber(m.next)?.let { "G$it" },
                    WidgetModel.dayWord(m.next.day, today) +
                        if (m.next.tba) "" else " " + m.next.time.replace(":00 ", " ") ,
                    m.next.tv.substringBefore(" · ").ifEmpty { null },
                ).filterNotNull().joinToString(" · ")
                else -> ""
            }
            setTextViewText(R.id.m_foot, footer)
            setViewVisibility(R.id.m_foot, if (footer.isEmpty()) View.GONE else View.VISIBLE)
            // Each card opens its own matchup page, or the bracket page when the matchup has no
            // URL.
            setOnClickPendingIntent(R.id.m_card, open(ctx, m.url.ifEmpty { fallback }))
        }

    // ---- Shared ------------------------------------------------------------

    private fun header(ctx: Context, v: RemoteViews, id: Int, url: String, cls: Class<*>) {
        // Wires the header strip used by every widget kind: the title area opens url, the refresh
        // button broadcasts to the given provider class, and settings opens the config screen for
        // this widget.
        v.setOnClickPendingIntent(R.id.w_header, open(ctx, url))
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx, cls))
        v.setOnClickPendingIntent(R.id.w_settings, PendingIntent.getActivity(ctx, id + 300,
            Intent(ctx, WidgetConfigActivity::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("pssports://widget/$id")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** (width, height) in dp from the widget options, 250 where none is reported. */
    private fun size(ctx: Context, id: Int): Pair<Int, Int> {
        // The width uses the reported minimum and the height the reported maximum. A missing
        // manager or option leaves 0, which becomes 250.
        val o = AppWidgetManager.getInstance(ctx)?.getAppWidgetOptions(id)
        val w = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
        val h = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
        return (if (w > 0) w else 250) to (if (h > 0) h else 250)
    }

    private fun teamColor(ctx: Context, hex: String): Int = try {
        // Only six-character hex strings are parsed, with a hash added. Anything else, or a parse
        // failure, falls back to the line colour.
        if (hex.length == 6) Color.parseColor("#$hex") else ctx.getColor(R.color.w_line)
    } catch (_: Exception) { ctx.getColor(R.color.w_line) }

    private fun bold(s: String): CharSequence =
        SpannableStringBuilder(s).apply {
            // The span covers the whole string; the builders use it to mark winners and leaders.
            setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /**
     * Kicker suffix telling how fresh the shown data is: offline, or the time
     * of the last update.
     */
    private fun status(ctx: Context, id: Int, mode: String): String {
        // The freshness label is built from fetch time, failure count, phone connectivity, whether
        // this mode is live, and the current time. Updated times are formatted with the device's
        // 12- or 24-hour setting.
        if (WidgetSync.json(ctx, id) == null) return ""  // nothing cached yet: the empty line explains it
        val s = WidgetStatus.label(
            WidgetSync.fetchedAt(ctx, id),
            WidgetSync.fails(ctx, id),
            WidgetSync.phoneOnline(ctx),
            WidgetSync.isLive(ctx, id, mode),
            System.currentTimeMillis(),
        )
        // The when covers all three label kinds: none adds nothing, offline adds the offline
        // string, and updated adds the formatted time.
        return when (s) {
            WidgetStatus.Label.None -> ""
            WidgetStatus.Label.Offline -> " · ${ctx.getString(R.string.w_offline)}"
            is WidgetStatus.Label.Updated -> " · ${ctx.getString(R.string.w_updated, DateFormat.getTimeFormat(ctx).format(Date(s.at)))}"
        }
    }

    /** What an empty widget says, from the failure count and connectivity. */
    private fun emptyText(ctx: Context, id: Int): String = when (
        WidgetStatus.empty(WidgetSync.fails(ctx, id), WidgetSync.phoneOnline(ctx))
    ) {
        // WidgetStatus.empty chooses between loading, unreachable and no-connection text from the
        // failure count and connectivity.
        WidgetStatus.Empty.LOADING -> ctx.getString(R.string.w_loading)
        WidgetStatus.Empty.UNREACHABLE -> ctx.getString(R.string.w_unreachable)
        WidgetStatus.Empty.NO_CONNECTION -> ctx.getString(R.string.w_no_connection)
    }

    // ---- Intents -----------------------------------------------------------

    /** Open a site page in the app as an https link. */
    fun open(ctx: Context, path: String): PendingIntent = PendingIntent.getActivity(
        ctx, path.hashCode(),
        Intent(ctx, MainLauncherActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://${BuildConfig.HOST}$path")),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Request code 0 and the provider class make one shared refresh PendingIntent per widget kind;
     * it carries no widget id.
     */
    private fun refreshIntent(ctx: Context, cls: Class<*>): PendingIntent =
        PendingIntent.getBroadcast(ctx, 0, Intent(ctx, cls).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun turnIntent(ctx: Context, id: Int, action: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, id * 2 + if (action == ACTION_NEXT) 1 else 0,
            Intent(ctx, LiveWidget::class.java).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The target side's name rides in EXTRA_SIDE; dir 0 is the prev button and 1 the next, packed
     * into the request code as in turnIntent.
     */
    private fun sideIntent(ctx: Context, id: Int, side: String, dir: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, id * 2 + dir,
            Intent(ctx, BracketWidget::class.java).setAction(ACTION_SIDE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(EXTRA_SIDE, side),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * PendingIntent template for collection rows. Mutable because row views
     * supply their own URL through a fill-in intent.
     */
    private fun template(ctx: Context, id: Int): PendingIntent = PendingIntent.getActivity(
        ctx, id,
        Intent(ctx, MainLauncherActivity::class.java).setAction(Intent.ACTION_VIEW),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT)

    /** Fill-in intent for a collection row; it carries only the page URL. */
    private fun fill(path: String): Intent = Intent().setData(Uri.parse("https://${BuildConfig.HOST}$path"))

    /**
     * Action strings for the broadcasts built above, each sent to the explicit provider class
     * named on the intent.
     */
    const val ACTION_REFRESH = "com.garrerix.app.widget.REFRESH"
    const val ACTION_PREV = "com.garrerix.app.widget.PREV"
    const val ACTION_NEXT = "com.garrerix.app.widget.NEXT"
    const val ACTION_SIDE = "com.garrerix.app.widget.SIDE"
    const val ACTION_REDRAW = "com.garrerix.app.widget.REDRAW"
    const val EXTRA_SIDE = "side"
}
