package com.garrerix.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.RemoteViews

import com.garrerix.app.BuildConfig
import com.garrerix.app.UrlConnectionGet

import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

/** The fetch and state plumbing shared by the widgets and the job service. */
object WidgetSync {
    private const val TAG = "PssWidget"
    private const val PREFS = "widgets"
    private const val RETRY_MS = 4_000L
    val KINDS: List<Pair<Class<*>, String>> = listOf(UpcomingWidget::class.java to "upcoming", LiveWidget::class.java to "live", TeamWidget::class.java to "team", BracketWidget::class.java to "bracket")

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The saved choices for this card, or defaults in the phone's own zone. */
    fun config(context: Context, id: Int): WidgetConfig {
        val p = prefs(context)
        return WidgetConfig.decode(p.getString("cfg_$id", null))
            ?: WidgetConfig(tz = phoneZone())
    }

    fun hasConfig(context: Context, id: Int): Boolean = prefs(context).contains("cfg_$id")

    fun saveConfig(context: Context, id: Int, cfg: WidgetConfig) {
        // A new config drops the cached picture, stamp, failure streak and side, so the card never
        // shows results from its previous choices.
        prefs(context).edit()
            .putString("cfg_$id", cfg.encode())
            .remove("json_$id")
            .remove("at_$id")
            .remove("fails_$id")
            .remove("side_$id")
            .apply()
    }

    fun forget(context: Context, ids: IntArray) {
        val e = prefs(context).edit()
        for (id in ids) e.remove("cfg_$id").remove("json_$id").remove("at_$id").remove("fails_$id").remove("side_$id")
        e.apply()
    }

    fun json(context: Context, id: Int): String? = prefs(context).getString("json_$id", null)
    fun fetchedAt(context: Context, id: Int): Long = prefs(context).getLong("at_$id", 0)
    fun fails(context: Context, id: Int): Int = prefs(context).getInt("fails_$id", 0)
    fun side(context: Context, id: Int): String? = prefs(context).getString("side_$id", null)
    fun setSide(context: Context, id: Int, side: String) {
        prefs(context).edit().putString("side_$id", side).apply()
    }

    /** The phone's own reachability: any validated internet network. Optimistic when the check itself fails. */
    fun phoneOnline(context: Context): Boolean {
        return try {
            // A missing service counts as online, the same as a thrown check, so a failed lookup
            // never shows Offline.
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
            cm.allNetworks.any { net ->
                val caps = cm.getNetworkCapabilities(net)
                // INTERNET alone only says a network claims the capability; VALIDATED means the
                // system confirmed it actually reaches the internet.
                caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (_: Exception) {
            true
        }
    }

    fun phoneZone(): String = WidgetModel.guessZone(
        TimeZone.getDefault().id,
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000.0
    )

    private fun ids(context: Context, cls: Class<*>): IntArray =
        AppWidgetManager.getInstance(context)?.getAppWidgetIds(ComponentName(context, cls)) ?: intArrayOf()

    fun all(context: Context): List<Pair<Int, String>> =
        KINDS.flatMap { (cls, name) -> ids(context, cls).map { it to name } }

    fun hasWidgets(context: Context): Boolean = all(context).isNotEmpty()

    fun mode(context: Context, id: Int): String =
        KINDS.firstOrNull { it.first.name == AppWidgetManager.getInstance(context)?.getAppWidgetInfo(id)?.provider?.className }?.second
            ?: "upcoming"

    fun views(context: Context, id: Int, mode: String): RemoteViews = when (mode) {
        "live" -> WidgetViews.live(context, id)
        "team" -> WidgetViews.team(context, id)
        "bracket" -> WidgetViews.bracket(context, id)
        else -> WidgetViews.upcoming(context, id)
    }

    /**
     * Draw one remote-views tree per placed id from what each card already holds. A card that fails to draw is logged and skipped.
     */
    fun renderAll(context: Context) {
        val mgr = AppWidgetManager.getInstance(context) ?: return
        for ((id, mode) in all(context)) {
            try {
                // Each card has its own try, so one broken card doesn't stop the rest from
                // drawing.
                mgr.updateAppWidget(id, views(context, id, mode))
            } catch (e: Exception) {
                Log.w(TAG, "widget $mode draw: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Fetch one card's picture with its own connection, an 8 s timeout and a 1 MiB size cap. Stores only on success, so a
     * failure leaves the last good picture and its timestamp untouched.
     */
    fun fetch(context: Context, id: Int, mode: String): Boolean {
        val url = "https://${BuildConfig.HOST}/api/widget?" + config(context, id).query(mode)
        return try {
            val r = UrlConnectionGet(8_000, 1024 * 1024).get(url)
            // A 200 answer whose body fails validation counts as a failure and keeps the old
            // picture.
            if (r.code == 200 && WidgetModel.valid(mode, r.body)) {
                // The stamp is the phone's clock at store time, not anything from the server.
                prefs(context).edit().putString("json_$id", r.body).putLong("at_$id", System.currentTimeMillis()).apply()
                true
            } else {
                Log.w(TAG, "widget $mode answered ${r.code}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "widget $mode: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Fetch every card in parallel — each request is independent — then draw them all. Returns whether anything failed that was worth a retry run.
     * [stopped] is checked before the retry and before the failure counts are written.
     */
    fun refresh(context: Context, stopped: () -> Boolean = { false }): Boolean {
        val list = all(context)
        if (list.isEmpty()) return false
        // This is a concurrent map because every worker thread writes its own entry.
        val ok = ConcurrentHashMap<Int, Boolean>()
        val workers = list.map { (id, mode) ->
            thread(isDaemon = true) {
                var good = fetch(context, id, mode)
                // Once stopped, the retry is skipped, so a cancelled run doesn't sit through the 4
                // s pause.
                if (!good && !stopped()) {
                    // One quick second look after a short pause.
                    Thread.sleep(RETRY_MS)
                    if (!stopped()) good = fetch(context, id, mode)
                }
                // A worker still running after its join timeout has no entry yet, so below it
                // reads as null and counts as a failure.
                ok[id] = good
            }
        }
        // Joins run one after another, each waiting up to 45 s for its worker.
        workers.forEach { it.join(45_000) }
        var worth = false
        // A cancelled run must not count as a failure.
        if (!stopped()) {
            val e = prefs(context).edit()
            for ((id, _) in list) {
                // Success resets the streak. A failure adds one: a streak of 0 becomes 1, and
                // retryRun(1) sets worth; from 4 onward no retry is asked for.
                if (ok[id] == true) e.putInt("fails_$id", 0)
                else {
                    val f = fails(context, id) + 1
                    e.putInt("fails_$id", f)
                    if (WidgetStatus.retryRun(f)) worth = true
                }
            }
            // apply updates the in-memory values at once, so renderAll below already sees the new
            // counts.
            e.apply()
        }
        // Drawing happens even on a stopped run, so pictures fetched before the stop still appear.
        renderAll(context)
        return worth
    }

    /** Hands a refresh to the job service. */
    fun refreshInBackground(context: Context) {
        WidgetJob.refreshNow(context.applicationContext)
    }

    /** Whether this card's cached games call for the live two-minute cadence. */
    fun isLive(context: Context, id: Int, mode: String): Boolean {
        val now = System.currentTimeMillis()
        val games = WidgetModel.gamesIn(mode, json(context, id))
        // Live means the next refresh is exactly the two-minute gap; any other gap, or null, is
        // not live.
        return WidgetModel.nextRefreshIn(games, now) == WidgetModel.LIVE_EVERY_MS
    }

    /** Schedules the next refresh job and the matching redraw alarm from every card's cached games. */
    fun scheduleNext(context: Context) {
        // Games from every card are pooled, so the soonest refresh across all cards sets the
        // schedule.
        val games = all(context).flatMap { (id, mode) -> WidgetModel.gamesIn(mode, json(context, id)) }
        // Only refreshes due within half an hour are scheduled.
        val nearest = WidgetModel.nextRefreshIn(games, System.currentTimeMillis())?.takeIf { it <= 30 * 60_000L }
        WidgetJob.scheduleTick(context, nearest)
        // A redraw alarm one minute after the next refresh is due; cancelled when none is.
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val redraw = redrawIntent(context)
        if (nearest == null) am.cancel(redraw)
        else am.set(AlarmManager.RTC, System.currentTimeMillis() + nearest + 60_000, redraw)
    }

    /** Broadcast asking the live widget to redraw. */
    private fun redrawIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 2,
        Intent(context, LiveWidget::class.java).setAction(WidgetViews.ACTION_REDRAW),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun cancelRedraw(context: Context) {
        (context.getSystemService(AlarmManager::class.java) ?: return).cancel(redrawIntent(context))
    }
}
