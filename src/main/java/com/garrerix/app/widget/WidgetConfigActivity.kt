/*
 * Runs the configuration screen for one home-screen widget, in one of four modes ("upcoming",
 * "live", "team" or "bracket") read from WidgetSync. onCreate reads the widget id, loads the saved
 * WidgetConfig and shows the spinners straight away from the cached catalogue JSON. It then starts
 * loadOptions, which fetches a fresh catalogue on a background thread, caches it and calls fill
 * again on the UI thread. fill keeps whatever the user has already picked when it rebuilds the
 * lists. save turns the current selections into a cleaned config, stores it, redraws the widget,
 * asks WidgetJob for a refresh and returns RESULT_OK.
 */
package com.garrerix.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garrerix.app.BuildConfig
import com.garrerix.app.R
import com.garrerix.app.UrlConnectionGet
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One configuration screen for every widget mode. League, network, team and bracket
 * choices come from the server's catalogue, which is cached between visits; built-in
 * leagues are used when no catalogue leagues are available.
 */
class WidgetConfigActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no widget id, and onCreate then
     * finishes at once.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Replaced in onCreate by the stored mode for this widget. It decides which groups are shown,
     * whether save needs a team, and when the offline or no-teams note appears.
     */
    private var mode = "upcoming"

    private lateinit var sport: Spinner
    private lateinit var net: Spinner
    private lateinit var team: Spinner
    private lateinit var bracket: Spinner
    private lateinit var zone: Spinner
    private lateinit var q: EditText
    private lateinit var big: CheckBox
    private lateinit var note: TextView
    private lateinit var saveButton: Button

    /**
     * value is what gets saved and label is what the user sees. ArrayAdapter draws items with
     * toString, so overriding it makes the spinners show labels.
     */
    private data class Choice(val value: String, val label: String) {
        override fun toString() = label
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so that an early finish, Cancel or Back reports a cancelled
        // configuration to the widget host. Only save replaces this with RESULT_OK.
        setResult(RESULT_CANCELED)
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        setContentView(R.layout.activity_widget_config)
        mode = WidgetSync.mode(this, widgetId)
        findViewById<TextView>(R.id.c_title).text = getString(when (mode) {
            "live" -> R.string.wc_title_live
            "team" -> R.string.wc_title_team
            "bracket" -> R.string.wc_title_bracket
            else -> R.string.wc_title_upcoming
        })
        findViewById<TextView>(R.id.c_intro).text = getString(when (mode) {
            "live" -> R.string.wc_intro_live
            "team" -> R.string.wc_intro_team
            "bracket" -> R.string.wc_intro_bracket
            else -> R.string.wc_intro_upcoming
        })
        // League and network filters apply only to the upcoming and live modes. Each of the team
        // and bracket groups is shown only in its own mode.
        findViewById<View>(R.id.c_filters).visibility =
            if (mode == "upcoming" || mode == "live") View.VISIBLE else View.GONE
        findViewById<View>(R.id.c_team_group).visibility =
            if (mode == "team") View.VISIBLE else View.GONE
        findViewById<View>(R.id.c_bracket_group).visibility =
            if (mode == "bracket") View.VISIBLE else View.GONE

        sport = findViewById(R.id.c_sport); net = findViewById(R.id.c_net)
        team = findViewById(R.id.c_team); bracket = findViewById(R.id.c_bracket)
        zone = findViewById(R.id.c_tz); q = findViewById(R.id.c_q)
        big = findViewById(R.id.c_big); note = findViewById(R.id.c_note)
        val config = WidgetSync.config(this, widgetId)
        q.setText(config.q)
        big.isChecked = config.big
        val zones = WidgetModel.ZONES.keys.map { Choice(it, zoneLabel(it)) }
        zone.adapter = adapter(zones)
        // indexOf returns -1 when the saved zone is not a ZONES key, so the selection falls back
        // to the first zone.
        zone.setSelection(WidgetModel.ZONES.keys.indexOf(config.tz).coerceAtLeast(0))

        saveButton = findViewById<Button>(R.id.c_save).apply {
            // The button reads "save" when this widget already has a stored config, and "add" when
            // it is being set up for the first time.
            text = getString(if (WidgetSync.hasConfig(this@WidgetConfigActivity, widgetId)) {
                R.string.wc_save
            } else R.string.wc_add)
            setOnClickListener { save() }
        }
        findViewById<Button>(R.id.c_cancel).setOnClickListener { finish() }
        team.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) = updateSave()
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = updateSave()
        }

        // Show cached options immediately; then refresh in the background.
        fill(WidgetSync.prefs(this).getString(OPTIONS, null), config)
        // Skipped when the activity is recreated, for example after rotation. The cached catalogue
        // then stands in for a new fetch.
        if (savedInstanceState == null) loadOptions()
    }

    private fun updateSave() {
        // Outside team mode the button is always enabled. In team mode the selected value must
        // parse to a positive id, so the "0" placeholder disables it ("0" gives 0, which is not >
        // 0), while "1234" enables it.
        val enabled = mode != "team" || (team.selectedItem as? Choice)?.value?.toLongOrNull()?.let { it > 0 } == true
        saveButton.isEnabled = enabled; saveButton.alpha = if (enabled) 1f else 0.5f
    }

    private fun save() {
        val selectedTeam = team.selectedItem as? Choice; val selectedBracket = bracket.selectedItem as? Choice
        val selectedSport = sport.selectedItem as? Choice; val selectedNet = net.selectedItem as? Choice
        // The team name is the label text after " · ", with the done suffix removed, so "NBA ·
        // Some Team (done)" is stored as "Some Team". The bracket value "nba|finals" splits into
        // league "nba" and comp "finals". A value with no '|' gives an empty comp.
        val config = WidgetConfig.clean(
            selectedSport?.value ?: "", selectedNet?.value ?: "", q.text.toString(), big.isChecked,
            (zone.selectedItem as? Choice)?.value ?: "ET",
            selectedTeam?.value?.toLongOrNull() ?: 0L,
            selectedTeam?.label?.substringAfter(" · ")?.removeSuffix(" ${getString(R.string.wc_team_done)}") ?: "",
            selectedBracket?.value?.substringBefore('|') ?: "",
            selectedBracket?.value?.substringAfter('|', "") ?: ""
        )
        // This repeats the check in updateSave, so a team-mode widget is never saved without a
        // real team.
        if (mode == "team" && config.team <= 0L) return
        WidgetSync.saveConfig(this, widgetId, config)
        // The views are pushed right away so the widget shows the new settings before the
        // background refresh finishes.
        AppWidgetManager.getInstance(this).updateAppWidget(widgetId, WidgetSync.views(this, widgetId, mode))
        WidgetJob.refreshNow(applicationContext, true)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    private fun loadOptions() {
        // The network request runs off the main thread. A daemon thread does not keep the process
        // alive.
        thread(name = "widget-options", isDaemon = true) {
            val json = try {
                val response = UrlConnectionGet(8_000, 512 * 1024)
                    .get("https://${BuildConfig.HOST}/api/widget/options")
                // A body is accepted only on HTTP 200 with "v" equal to 1. Any exception,
                // including a body that is not JSON, makes json null.
                if (response.code == 200 && JSONObject(response.body).optInt("v") == 1) response.body else null
            } catch (_: Exception) { null }
            runOnUiThread {
                // The request can finish after the user has left the screen. Touching views then
                // would act on a dead activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (json != null) {
                    // Only a body that passed the version check is cached, so the next onCreate
                    // can fill from it without a network call.
                    WidgetSync.prefs(applicationContext).edit().putString(OPTIONS, json).apply()
                    fill(json, WidgetSync.config(this, widgetId))
                } else if (mode == "team" && (team.selectedItem as? Choice)?.value == "0") {
                    note.text = getString(R.string.wc_offline); note.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds the sport, network, team and bracket lists from the catalogue (root is null when json
     * is missing or invalid). A saved value that the catalogue lacks is added back, so reopening
     * the screen never drops it. The spinners' current selections are then restored.
     */
    private fun fill(json: String?, selection: WidgetConfig) {
        val root = try { json?.let(::JSONObject) } catch (_: Exception) { null }
        val sports = arrayListOf(
            Choice("", getString(R.string.wc_all_sports)), Choice("@pro", getString(R.string.wc_pro)),
            Choice("@college", getString(R.string.wc_college))
        ).also { list ->
            var served = false
            try {
                val values = root?.optJSONArray("leagues")
                for (i in 0 until (values?.length() ?: 0)) {
                    val item = values?.optJSONObject(i) ?: continue
                    list += Choice(item.optString("key"), "${item.optString("name")} · ${item.optString("long")}")
                    served = true
                }
            } catch (_: Exception) {}
            if (!served) list += LEAGUES.map { Choice(it.first, it.second) }
            // A saved league that is not in any list is added with its key in upper case as its
            // label, so it can still be selected.
            if (selection.sport.isNotEmpty() && list.none { it.value == selection.sport }) {
                list += Choice(selection.sport, selection.sport.uppercase())
            }
        }
        val networks = arrayListOf(
            Choice("", getString(R.string.wc_all_nets)), Choice("k:broadcast", getString(R.string.wc_free)),
            Choice("k:cable", getString(R.string.wc_cable)), Choice("k:streaming", getString(R.string.wc_streaming)),
            Choice("tba", getString(R.string.wc_tba))
        ).also { list ->
            try {
                val values = root?.optJSONArray("networks")
                for (i in 0 until (values?.length() ?: 0)) {
                    // Entries with an empty name are skipped. Named networks use the value prefix
                    // "n:", which keeps them apart from the built-in "k:" kinds and "tba".
                    val name = values?.optJSONObject(i)?.optString("name").orEmpty()
                    if (name.isNotEmpty()) list += Choice("n:$name", name)
                }
            } catch (_: Exception) {}
            // Only "n:" values can be missing here, because the built-in network values are always
            // in the list.
            if (selection.net.startsWith("n:") && list.none { it.value == selection.net }) {
                list += Choice(selection.net, selection.net.removePrefix("n:"))
            }
        }
        val teams = ArrayList<Choice>()
        try {
            val values = root?.optJSONArray("teams")
            for (i in 0 until (values?.length() ?: 0)) {
                val item = values?.optJSONObject(i) ?: continue
                // Teams whose "on" flag is false get the done suffix. save strips this suffix when
                // it stores the name.
                val suffix = if (item.optBoolean("on")) "" else " ${getString(R.string.wc_team_done)}"
                teams += Choice(item.optLong("id").toString(), "${item.optString("lshort")} · ${item.optString("full")}$suffix")
            }
        } catch (_: Exception) {}
        // A saved team that the catalogue lacks is put first with the "kept" label. If it has no
        // stored name it is shown as, for example, "#42".
        if (selection.team > 0L && teams.none { it.value == selection.team.toString() }) {
            teams.add(0, Choice(selection.team.toString(), getString(R.string.wc_team_kept,
                selection.teamName.ifEmpty { "#${selection.team}" })))
        }
        // The "0" placeholder says "none" when a catalogue was parsed and "loading" when none was
        // available.
        if (teams.isEmpty()) teams += Choice("0", getString(
            if (root != null) R.string.wc_team_none else R.string.wc_team_loading
        ))
        val brackets = arrayListOf(Choice("", getString(R.string.wc_bracket_auto)))
        try {
            val values = root?.optJSONArray("brackets")
            for (i in 0 until (values?.length() ?: 0)) {
                val item = values?.optJSONObject(i) ?: continue
                brackets += Choice(
                    "${item.optString("league")}|${item.optString("comp")}",
                    "${item.optString("lshort")} · ${item.optString("title")}${if (item.optBoolean("open")) "" else " ${getString(R.string.wc_bracket_done)}"}"
                )
            }
        } catch (_: Exception) {}
        // The bracket value joins league and comp with '|'. League "nba" with an empty comp gives
        // "nba|", and both empty give "" (the automatic choice).
        val bracketValue = if (selection.league.isEmpty() && selection.comp.isEmpty()) "" else "${selection.league}|${selection.comp}"
        if (bracketValue.isNotEmpty() && brackets.none { it.value == bracketValue }) {
            brackets += Choice(bracketValue, selection.comp.ifEmpty { selection.league.uppercase() })
        }

        // On the first fill the spinners have no adapter, so the saved values are used. On later
        // fills the user's current pick wins over the saved one.
        val sportValue = (sport.selectedItem as? Choice)?.value ?: selection.sport
        val netValue = (net.selectedItem as? Choice)?.value ?: selection.net
        // The "0" placeholder is ignored so that the saved team is chosen once real teams arrive.
        val teamValue = (team.selectedItem as? Choice)?.value?.takeIf { it != "0" } ?: selection.team.toString()
        val bracketSelection = (bracket.selectedItem as? Choice)?.value ?: bracketValue
        // indexOfFirst returns -1 when no item matches, so the selection falls back to the first
        // item.
        sport.adapter = adapter(sports); sport.setSelection(sports.indexOfFirst { it.value == sportValue }.coerceAtLeast(0))
        net.adapter = adapter(networks); net.setSelection(networks.indexOfFirst { it.value == netValue }.coerceAtLeast(0))
        team.adapter = adapter(teams); team.setSelection(teams.indexOfFirst { it.value == teamValue }.coerceAtLeast(0))
        bracket.adapter = adapter(brackets)
        bracket.setSelection(brackets.indexOfFirst { it.value == bracketSelection }.coerceAtLeast(0))
        // The note shows only in team mode when the catalogue loaded but contained no teams.
        note.text = if (mode == "team" && root != null && teams.size == 1 && teams[0].value == "0") {
            getString(R.string.wc_team_note)
        } else ""; note.visibility = if (note.text.isEmpty()) View.GONE else View.VISIBLE
        // Called again because the team adapter was just replaced, which can change whether a real
        // team is selected.
        updateSave()
    }

    /**
     * All spinners share one item layout and one drop-down layout.
     */
    private fun <T> adapter(values: List<T>) = ArrayAdapter(this, R.layout.widget_config_spinner, values).apply {
        setDropDownViewResource(R.layout.widget_config_dropdown)
    }
    /**
     * Any zone key other than MT, ET or CT gets the PT label.
     */
    private fun zoneLabel(value: String) = getString(
        when (value) { "MT" -> R.string.wc_mt; "ET" -> R.string.wc_et; "CT" -> R.string.wc_ct; else -> R.string.wc_pt }
    )

    private companion object {
        // This preference key holds the last catalogue JSON that passed the version check.
        const val OPTIONS = "options_json"
        // Fallback league keys and labels, used only when the catalogue gives no leagues.
        val LEAGUES = listOf(
            "mlb" to "MLB", "nba" to "NBA", "wnba" to "WNBA", "nhl" to "NHL", "nfl" to "NFL",
            "mls" to "MLS", "nwsl" to "NWSL", "ufl" to "UFL", "cfb" to "College Football",
            "mcbb" to "NCAAM", "wcbb" to "NCAAW", "cbase" to "NCAA Baseball",
            "csoft" to "NCAA Softball", "mhky" to "NCAA Hockey", "whky" to "NCAA Women's Hockey",
            "mlax" to "NCAA Lacrosse", "wlax" to "NCAA Women's Lacrosse"
        )
    }
}
