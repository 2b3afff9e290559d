// Stand-in (stubs/) for the site's server: the app's HTTPS endpoints on this machine, answered from
// the small data files in stubs/data and the request. Game days and times are made relative to now.
package com.garrerix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class SiteStub(dataDir: File = File("stubs/data")) {

    /** The build on offer at /app/version, or null when none is published. */
    @Volatile var version: JSONObject? = read(File(dataDir, "version.json")).takeIf { it.has("versionCode") }
    @Volatile var pushEnabled: Boolean
    val games: JSONObject = read(File(dataDir, "games.json"))

    /** "METHOD path?query" of each request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val issued = mutableSetOf<String>()
    private val registrations = mutableMapOf<String, Pair<String, String>>() // install id -> secret, token
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    init {
        val push = read(File(dataDir, "push.json"))
        pushEnabled = push.optBoolean("enabled")
        val codes = push.optJSONArray("codes") ?: JSONArray()
        for (i in 0 until codes.length()) issued += codes.getString(i)
    }

    /** A one-time connect code, as the site's page hands one to a signed-in user. */
    @Synchronized fun mintCode(): String = hex(16).also { issued += it }

    /** The token the site holds for an install, or null when it does not know it. */
    @Synchronized fun tokenOf(installId: String): String? = registrations[installId]?.second

    /** The site forgets every device. */
    @Synchronized fun forgetDevices() = registrations.clear()

    fun start(port: Int = 443): SiteStub {
        val keys = KeyStore.getInstance("PKCS12")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubsite").toCharArray()
        FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/site.p12")).use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = params(ex.requestURI.rawQuery)
        requests += ex.requestMethod + " " + path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, answer) = try {
            when ("${ex.requestMethod} $path") {
                "GET /app/version" -> version?.let { 200 to it } ?: (404 to JSONObject().put("error", "none"))
                "POST /app/push/register" -> register(JSONObject(body))
                "POST /app/push/token" -> token(JSONObject(body))
                "GET /api/widget" -> 200 to widget(query)
                "GET /api/widget/options" -> 200 to options()
                else -> 404 to JSONObject().put("error", "not_found")
            }
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // ---- Push ---------------------------------------------------------------

    @Synchronized private fun register(req: JSONObject): Pair<Int, JSONObject> {
        if (!pushEnabled) return 503 to JSONObject().put("error", "not_configured")
        // A code works once.
        if (!issued.remove(req.optString("code"))) return 400 to JSONObject().put("error", "invalid_code")
        val secret = hex(32)
        registrations[req.getString("install_id")] = secret to req.getString("token")
        return 201 to JSONObject().put("secret", secret)
    }

    @Synchronized private fun token(req: JSONObject): Pair<Int, JSONObject> {
        val id = req.optString("install_id")
        if (registrations[id]?.first != req.optString("secret")) return 404 to JSONObject().put("error", "not_registered")
        registrations[id] = req.getString("secret") to req.getString("token")
        return 200 to JSONObject().put("ok", true)
    }

    // ---- Widgets ------------------------------------------------------------

    private fun widget(q: Map<String, String>): JSONObject {
        val tz = q["tz"]?.takeIf { it in ZONES } ?: "ET"
        val zone = ZoneId.of(ZONES.getValue(tz))
        val mode = q["mode"] ?: "upcoming"
        val out = JSONObject().put("v", 1).put("mode", mode).put("tz", tz)
        val all = objects(games, "games").sortedBy { ts(it, zone) }
        when (mode) {
            "team" -> team(out, q["team"]?.toLongOrNull() ?: 0L, all, zone)
            "bracket" -> bracket(out, q["league"].orEmpty(), q["comp"].orEmpty(), zone)
            else -> {
                val picked = all.filter { matches(it, q) }
                if (mode == "live") {
                    out.put("title", "Live scores").put("url", "/live")
                        .put("games", JSONArray(picked.filter { it.optString("status") == "in" }.map { game(it, zone) }))
                    picked.firstOrNull { it.optString("status") == "pre" }?.let { out.put("next", game(it, zone)) }
                } else {
                    out.put("title", "Upcoming games").put("url", "/games")
                        .put("games", JSONArray(picked.filter { it.getInt("day") >= 0 }.map { game(it, zone) }))
                }
            }
        }
        return out
    }

    /** The card's filters: league or kind, network, search text and big games. */
    private fun matches(g: JSONObject, q: Map<String, String>): Boolean {
        val league = league(g)
        val sport = q["sport"].orEmpty()
        if (sport.startsWith("@") && league.optString("kind") != sport.removePrefix("@")) return false
        if (sport.isNotEmpty() && !sport.startsWith("@") && league.optString("key") != sport) return false
        val tv = g.optString("tv")
        val net = q["net"].orEmpty()
        when {
            net == "tba" -> if (tv.isNotEmpty()) return false
            net.startsWith("n:") -> if (tv != net.removePrefix("n:")) return false
            net.startsWith("k:") -> if (objects(games, "networks").none { it.optString("name") == tv && it.optString("kind") == net.removePrefix("k:") }) return false
        }
        val text = q["q"].orEmpty().lowercase()
        if (text.isNotEmpty() && listOf(team(g.optLong("away")), team(g.optLong("home")))
                .flatMap { listOf(it?.optString("name"), it?.optString("abbr")) }
                .plus(league.optString("name")).none { it != null && it.lowercase().contains(text) }) return false
        return q["big"] != "1" || g.optBoolean("big")
    }

    private fun team(out: JSONObject, id: Long, all: List<JSONObject>, zone: ZoneId) {
        val t = team(id)
        out.put("found", t != null).put("team", JSONObject().put("id", id)).put("url", "/teams/$id")
        if (t == null) return
        out.put("title", t.getString("name")).put("league", leagueOf(t.getString("league")).optString("name"))
        val mine = all.filter { it.optLong("away") == id || it.optLong("home") == id }
        val series = objects(games, "series").filter { s -> ids(s).contains(id) }
            .sortedBy { seriesDone(it) }.firstOrNull()
        series?.let { s ->
            val json = series(s, zone)
            if (json.getBoolean("done")) json.put("won", wins(s, id) * 2 > s.getInt("len"))
            out.put("series", json)
        }
        val game = mine.firstOrNull { it.optString("status") == "in" }
            ?: mine.firstOrNull { it.optString("status") == "pre" } ?: mine.lastOrNull()
        game?.let { out.put("game", game(it, zone)) }
    }

    private fun bracket(out: JSONObject, league: String, comp: String, zone: ZoneId) {
        val list = objects(games, "brackets")
        // No choice: the first bracket still being played.
        val b = if (league.isEmpty()) list.firstOrNull { open(it) } ?: list.lastOrNull()
                else list.firstOrNull { it.optString("league") == league && (comp.isEmpty() || it.optString("comp") == comp) }
        out.put("found", b != null)
        if (b == null) return
        var live = 0
        val blocks = objects(b, "blocks").map { blk ->
            JSONObject().put("side", blk.optString("side")).put("cols", JSONArray(objects(blk, "cols").map { col ->
                val matchups = col.getJSONArray("series").let { a -> (0 until a.length()).map { seriesById(a.getString(it)) } }
                JSONObject().put("stage", col.getString("stage")).put("done", matchups.all { seriesDone(it) })
                    .put("matchups", JSONArray(matchups.map { s ->
                        val games = seriesGames(s)
                        val isLive = games.any { it.optString("status") == "in" }
                        if (isLive) live++
                        val need = s.getInt("len") / 2 + 1
                        JSONObject().put("label", s.getString("round")).put("series", s.getInt("len"))
                            .put("line", line(s)).put("live", isLive).put("done", seriesDone(s))
                            .put("url", "/series/${s.getString("id")}")
                            .put("teams", JSONArray(ids(s).map { id ->
                                val t = team(id)
                                JSONObject().put("abbr", t?.optString("abbr") ?: "").put("name", t?.optString("name") ?: "TBD")
                                    .put("seed", t?.opt("seed") ?: JSONObject.NULL).put("value", wins(s, id))
                                    .put("won", wins(s, id) >= need).put("tbd", t == null)
                            }))
                            .apply {
                                (games.firstOrNull { it.optString("status") == "in" } ?: games.firstOrNull { it.optString("status") == "pre" })
                                    ?.let { put("next", game(it, zone)) }
                            }
                    }))
            }))
        }
        out.put("title", b.getString("title")).put("league", leagueOf(b.getString("league")).optString("name"))
            .put("live", live).put("blocks", JSONArray(blocks)).put("url", "/bracket/${b.getString("league")}")
    }

    private fun options(): JSONObject = JSONObject().put("v", 1)
        .put("leagues", JSONArray(objects(games, "leagues").map {
            JSONObject().put("key", it.getString("key")).put("name", it.getString("name")).put("long", it.getString("long"))
        }))
        .put("networks", JSONArray(objects(games, "networks").map { JSONObject().put("name", it.getString("name")) }))
        .put("teams", JSONArray(objects(games, "teams").map {
            JSONObject().put("id", it.getLong("id")).put("lshort", leagueOf(it.getString("league")).optString("name"))
                .put("full", it.getString("name")).put("on", it.optBoolean("on"))
        }))
        .put("brackets", JSONArray(objects(games, "brackets").map {
            JSONObject().put("league", it.getString("league")).put("comp", it.getString("comp"))
                .put("lshort", leagueOf(it.getString("league")).optString("name"))
                .put("title", it.getString("title")).put("open", open(it))
        }))

    // ---- Games, series and teams from the data -----------------------------

    private fun day(g: JSONObject, today: LocalDate): LocalDate = today.plusDays(g.getInt("day").toLong())

    /** Start time in epoch seconds: "min" from now, kept within its day; "at" a clock time on its day. */
    private fun ts(g: JSONObject, zone: ZoneId): Long {
        val now = Instant.now()
        val day = day(g, LocalDate.now(zone))
        val start = day.atStartOfDay(zone).toInstant().epochSecond
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().epochSecond - 60
        return when {
            g.has("min") -> (now.epochSecond + g.getLong("min") * 60).coerceIn(start, end)
            g.has("at") -> day.atTime(LocalTime.parse(g.getString("at"))).atZone(zone).toInstant().epochSecond
            else -> day.atTime(12, 0).atZone(zone).toInstant().epochSecond
        }
    }

    private fun game(g: JSONObject, zone: ZoneId): JSONObject {
        val ts = ts(g, zone)
        val at = Instant.ofEpochSecond(ts).atZone(zone)
        val status = g.optString("status", "pre")
        val score = g.optJSONArray("score")
        fun side(i: Int, id: Long): JSONObject = teamJson(id)
            .put("score", if (status != "pre" && score != null) score.getInt(i) else JSONObject.NULL)
        val s = g.optString("series").takeIf { it.isNotEmpty() }?.let { seriesById(it) }
        return JSONObject().put("id", g.getLong("id")).put("ts", ts).put("tba", g.optBoolean("tba"))
            .put("day", at.toLocalDate().toString()).put("time", at.format(TIME)).put("status", status)
            .put("detail", g.optString("detail", if (status == "post") "Final" else ""))
            .put("neutral", g.optBoolean("neutral")).put("league", league(g).optString("name"))
            .put("round", g.optString("round")).put("series", s?.let { line(it) } ?: "")
            .put("stakes", s?.optString("stakes") ?: g.optString("stakes")).put("big", g.optBoolean("big"))
            .put("away", side(0, g.optLong("away"))).put("home", side(1, g.optLong("home")))
            .put("tv", g.optString("tv")).put("url", "/games/${g.getLong("id")}")
    }

    private fun series(s: JSONObject, zone: ZoneId): JSONObject = JSONObject()
        .put("round", s.getString("round")).put("len", s.getInt("len")).put("line", line(s))
        .put("stakes", s.optString("stakes")).put("done", seriesDone(s)).put("won", JSONObject.NULL)
        .put("teams", JSONArray(ids(s).map { id -> teamJson(id).put("wins", wins(s, id)) }))
        .put("games", JSONArray(seriesGames(s).sortedBy { ts(it, zone) }.map { game(it, zone) }))

    /** A team as games and series carry it; an unknown id is TBD. */
    private fun teamJson(id: Long): JSONObject {
        val t = team(id)
        return JSONObject().put("id", t?.getLong("id") ?: JSONObject.NULL).put("name", t?.optString("name") ?: "TBD")
            .put("abbr", t?.optString("abbr") ?: "").put("seed", t?.opt("seed") ?: JSONObject.NULL)
            .put("color", t?.optString("color") ?: "")
    }

    /** "Series opener", "HAR leads 2-1", "Series tied 1-1", "RIV wins 2-0". */
    private fun line(s: JSONObject): String {
        val (a, b) = ids(s).let { it[0] to it[1] }
        val (wa, wb) = wins(s, a) to wins(s, b)
        if (wa == 0 && wb == 0) return "Series opener"
        if (wa == wb) return "Series tied $wa-$wb"
        val lead = if (wa > wb) a else b
        val abbr = team(lead)?.optString("abbr") ?: "TBD"
        return "$abbr ${if (seriesDone(s)) "wins" else "leads"} ${maxOf(wa, wb)}-${minOf(wa, wb)}"
    }

    private fun wins(s: JSONObject, id: Long): Int = seriesGames(s).count { g ->
        val score = g.optJSONArray("score")
        g.optString("status") == "post" && score != null &&
            (if (score.getInt(0) > score.getInt(1)) g.optLong("away") else g.optLong("home")) == id
    }

    private fun seriesDone(s: JSONObject): Boolean = ids(s).any { wins(s, it) * 2 > s.getInt("len") }
    private fun open(b: JSONObject): Boolean = objects(b, "blocks").any { blk ->
        objects(blk, "cols").any { col -> col.getJSONArray("series").let { a -> (0 until a.length()).any { !seriesDone(seriesById(a.getString(it))) } } }
    }
    private fun seriesGames(s: JSONObject) = objects(games, "games").filter { it.optString("series") == s.getString("id") }
    private fun seriesById(id: String) = objects(games, "series").first { it.getString("id") == id }
    private fun ids(s: JSONObject): List<Long> = s.getJSONArray("teams").let { a -> (0 until a.length()).map { a.getLong(it) } }
    private fun team(id: Long): JSONObject? = objects(games, "teams").firstOrNull { it.getLong("id") == id }
    private fun leagueOf(key: String): JSONObject = objects(games, "leagues").firstOrNull { it.getString("key") == key } ?: JSONObject()
    private fun league(g: JSONObject): JSONObject =
        leagueOf(g.optString("league").ifEmpty { seriesById(g.getString("series")).getString("league") })

    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        private val ZONES = mapOf(
            "ET" to "America/New_York", "CT" to "America/Chicago",
            "MT" to "America/Denver", "PT" to "America/Los_Angeles",
        )
        private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

        private fun read(f: File): JSONObject = if (f.exists()) JSONObject(f.readText()) else JSONObject()

        private fun objects(o: JSONObject, key: String): List<JSONObject> =
            o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

        /** The key/value pairs of a query string, decoded. */
        fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}
