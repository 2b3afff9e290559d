package com.garrerix.app.notify

import com.garrerix.app.HttpPost
import com.garrerix.app.LaunchUrl
import org.json.JSONObject

/**
 * The pure core of the notifications bridge: the handoff check, the
 * FCM-data → notification mapping, and the device API's request/response
 * contract, as plain Strings and pure status interpreters. The fetch helpers
 * take an [HttpPost] so the outbound JSON can be checked without a network.
 */
object NotifyApi {

    /** The one custom scheme the handoff trusts. */
    const val SCHEME = "pssports"

    /** A site-relative path: leading slash, not protocol-relative, safe characters only. */
    private val BACK_PATH = Regex("^/(?![/\\\\])[A-Za-z0-9/_.-]{0,200}$")

    /** A validated handoff: attach [code]; leave the user at [backUrl] (null = stay). */
    data class Handoff(val code: String, val backUrl: String?)

    /**
     * Parse one deep-link data URI into a [Handoff], or null for anything else.
     * Only `pssports://notify/connect` carrying a well-formed code is honored.
     */
    fun handoff(
        scheme: String?,
        host: String?,
        path: String?,
        code: String?,
        back: String?,
        siteHost: String,
    ): Handoff? {
        // Scheme, host and path must all match exactly; anything else returns null before the code
        // is examined.
        if (scheme != SCHEME || host != "notify" || path != "/connect") return null
        // isCode accepts only exactly 32 lowercase hex characters, so the code!! below cannot
        // throw.
        if (!NotifyStore.isCode(code)) return null
        return Handoff(code!!, backUrl(back, siteHost))
    }

    /**
     * The destination to leave the user at, or null to stay. Only a
     * site-relative path that parses back unchanged and that [LaunchUrl.isOurs]
     * accepts is trusted.
     */
    fun backUrl(back: String?, siteHost: String): String? {
        // The pattern refuses "//other.host" and "/\\" forms and any '?', '#', '%', ':' or space,
        // so back can only name a path on siteHost, up to 201 characters including the slash.
        if (back == null || !BACK_PATH.matches(back)) return null
        val candidate = "https://$siteHost$back"
        // If the parser reads the path differently from the raw string, the candidate is refused.
        // LaunchUrl.isOurs must also accept the full URL.
        return try {
            (java.net.URI(candidate).path == back && LaunchUrl.isOurs(candidate, siteHost))
                .takeIf { it }?.let { candidate }
        } catch (_: Exception) {
            // A parse failure, or anything thrown by isOurs, means stay put rather than navigate.
            null
        }
    }

    /**
     * POST /app/push/register → [Registered.Yes] a secret is now held,
     * [Registered.Expired] the code was refused and a new one is needed,
     * [Registered.NotReady] the server is not configured for push,
     * [Registered.Failed] anything unexpected.
     */
    sealed class Registered {
        data class Yes(val secret: String) : Registered()
        object Expired : Registered()
        object NotReady : Registered()
        object Failed : Registered()
    }

    fun registerJson(code: String, installId: String, token: String, device: String, appVersion: Int): String =
        JSONObject()
            .put("code", code)
            .put("install_id", installId)
            .put("token", token)
            .put("device", device)
            .put("app_version", appVersion)
            .toString()

    fun tokenJson(installId: String, secret: String, token: String, appVersion: Int): String =
        JSONObject()
            .put("install_id", installId)
            .put("secret", secret)
            .put("token", token)
            .put("app_version", appVersion)
            .toString()

    fun register(
        http: HttpPost,
        host: String,
        code: String,
        installId: String,
        token: String,
        device: String,
        appVersion: Int,
    ): Registered {
        val res = http.post("https://$host/app/push/register", registerJson(code, installId, token, device, appVersion))
        return parseRegistered(res.code, res.body)
    }

    /** Interpret a register post's response. */
    fun parseRegistered(status: Int, body: String): Registered {
        val json = obj(body)
        // A 201 whose body is not a JSON object counts as Failed, not Yes.
        if (status == 201 && json != null) {
            // optString returns "" for a missing key. That fails isSecret, so only a 64-character
            // lowercase hex secret reaches Yes.
            val secret = json.optString("secret")
            return if (NotifyStore.isSecret(secret)) Registered.Yes(secret) else Registered.Failed
        }
        // The status and the error string must both match. A 400 or 503 with any other error falls
        // through to Failed.
        if (status == 400 && json?.optString("error") == "invalid_code") return Registered.Expired
        if (status == 503 && json?.optString("error") == "not_configured") return Registered.NotReady
        return Registered.Failed
    }

    /** What a token post says about the device's registration. */
    enum class TokenResult {
        SENT,  // the server accepted this token
        GONE,  // the server reports the device as not registered
        FAILED, // any other response — retry later
    }

    /**
     * POST /app/push/token. A `not_registered` error means the server no
     * longer knows this device.
     */
    fun sendToken(
        http: HttpPost,
        host: String,
        installId: String,
        secret: String,
        token: String,
        appVersion: Int,
    ): TokenResult {
        val res = http.post("https://$host/app/push/token", tokenJson(installId, secret, token, appVersion))
        return parseToken(res.code, res.body)
    }

    /** Interpret a token post's response. */
    fun parseToken(status: Int, body: String): TokenResult {
        // Any 200 counts as sent, whatever the body holds.
        if (status == 200) return TokenResult.SENT
        // A 404 without the not_registered error is FAILED, so the caller retries instead of
        // treating the device as gone.
        if (status == 404 && obj(body)?.optString("error") == "not_registered") return TokenResult.GONE
        return TokenResult.FAILED
    }

    /**
     * A non-JSON or empty body yields null, which the parsers treat as no error field.
     */
    private fun obj(body: String): JSONObject? = try {
        JSONObject(body)
    } catch (_: Exception) {
        null
    }

    /** The longest tag kept; anything longer is clamped before display. */
    private const val MAX_TAG = 120

    /** One system notification's content. */
    data class Note(val title: String, val body: String, val url: String, val tag: String?)

    /**
     * Map an FCM data payload to a notification, or null when it carries no
     * title and no body. The destination is the payload's `url` only when
     * [LaunchUrl.isOurs] trusts it, else the host's default URL.
     */
    fun note(data: Map<String, String>, host: String): Note? {
        /**
         * A title or body made only of whitespace counts as empty.
         */
        val title = data["title"]?.trim().orEmpty()
        val body = data["body"]?.trim().orEmpty()
        if (title.isEmpty() && body.isEmpty()) return null
        /**
         * A missing or rejected url falls back to the default URL; the note is still shown.
         */
        val url = data["url"]?.trim()?.takeIf { LaunchUrl.isOurs(it, host) }
            ?: LaunchUrl.defaultUrl(host)
        /**
         * A blank tag becomes null, which makes the note untagged. A longer tag keeps its first
         * 120 characters.
         */
        return Note(title, body, url, data["tag"]?.trim()?.ifEmpty { null }?.take(MAX_TAG))
    }

    /**
     * A human device label for the server's list — OEM plus model
     * ("Samsung Galaxy S24"); the model alone when it already carries the
     * brand or the brand is Google, and a generic fallback so the field is
     * never blank.
     */
    fun deviceLabel(manufacturer: String?, model: String?): String {
        val brand = manufacturer?.trim().orEmpty()
        // Only the first character is uppercased: "samsung" becomes "Samsung", and "LGE" is left
        // as it is.
        val brandCap = if (brand.isEmpty()) "" else brand[0].uppercaseChar() + brand.substring(1)
        val device = model?.trim().orEmpty()
        val label = when {
            device.isEmpty() -> brandCap
            brandCap.isEmpty() -> device
            // "samsung" with "Galaxy S24" gives "Samsung Galaxy S24", while "Google" with "Pixel
            // 8" gives "Pixel 8".
            device.startsWith(brandCap, ignoreCase = true) -> device
            brandCap.equals("Google", ignoreCase = true) -> device
            else -> "$brandCap $device"
        }
        // If both inputs are blank, the label is "Android". The result is capped at 80 characters.
        return label.ifEmpty { "Android" }.take(80)
    }
}
