package com.garrerix.app.widget

import java.net.URLEncoder
import org.json.JSONObject

/**
 * One card's saved choices: the league (or @pro / @college), the network
 * filter, search text, big games only, the zone, the team and the bracket.
 * Saved as [encode]d text and sent as the [query] of `GET /api/widget`.
 */
data class WidgetConfig(
    val sport: String = "",
    val net: String = "",
    val q: String = "",
    val big: Boolean = false,
    val tz: String = "ET",
    val team: Long = 0L,
    val teamName: String = "",
    val league: String = "",
    val comp: String = "",
) {
    fun encode(): String = JSONObject()
        .put("sport", sport).put("net", net).put("q", q).put("big", big).put("tz", tz)
        .put("team", team).put("teamName", teamName).put("league", league).put("comp", comp)
        .toString()

    /** The query for one card's mode: the zone always, then the choices that mode uses. */
    fun query(mode: String): String {
        val params = mutableListOf("mode" to mode, "tz" to tz)
        when (mode) {
            "team" -> params += "team" to team.toString()
            "bracket" -> { params += "league" to league; params += "comp" to comp }
            else -> {
                params += "sport" to sport; params += "net" to net; params += "q" to q
                if (big) params += "big" to "1"
            }
        }
        return params.filter { it.second.isNotEmpty() }
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    }

    companion object {
        private val KEY = Regex("^@?[a-z0-9_-]{1,24}$")
        private val NET = Regex("^(k:[a-z]{1,16}|n:[^\\n]{1,40}|tba)$")

        /** The saved text back as choices, cleaned; null when there is none or it is unreadable. */
        fun decode(text: String?): WidgetConfig? {
            if (text.isNullOrBlank()) return null
            return try {
                val o = JSONObject(text)
                clean(
                    o.optString("sport"), o.optString("net"), o.optString("q"), o.optBoolean("big"),
                    o.optString("tz"), o.optLong("team"), o.optString("teamName"),
                    o.optString("league"), o.optString("comp"),
                )
            } catch (_: Exception) { null }
        }

        /** Choices as the card may keep them: unknown keys dropped, text trimmed and capped. */
        fun clean(
            sport: String, net: String, q: String, big: Boolean, tz: String,
            team: Long, teamName: String, league: String, comp: String,
        ): WidgetConfig = WidgetConfig(
            sport = sport.trim().lowercase().takeIf { KEY.matches(it) } ?: "",
            net = net.trim().takeIf { NET.matches(it) } ?: "",
            q = q.trim().take(60),
            big = big,
            // An unknown zone falls back to ET, as WidgetModel.today does.
            tz = tz.takeIf { it in WidgetModel.ZONES } ?: "ET",
            team = team.coerceAtLeast(0L),
            teamName = teamName.trim().take(80),
            league = league.trim().lowercase().takeIf { KEY.matches(it) } ?: "",
            comp = comp.trim().take(40),
        )
    }
}
