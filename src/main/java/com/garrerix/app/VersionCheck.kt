package com.garrerix.app

import org.json.JSONObject

/**
 * Interprets the server's answer about the latest published version and
 * formats version labels and publish dates for display.
 *
 * A 200 carries { versionCode, versionName, published_at }; a 404 with
 * { error: "none" } means nothing has been published yet. The versionCode
 * is what is compared.
 */
object VersionCheck {

    /** What the server said when asked. */
    sealed class Answer {
        /** Nothing has been published. Not an error, just the truth to date. */
        object NonePublished : Answer()

        /** A build is on offer, and this is what it is. */
        data class Published(val remote: Remote) : Answer()

        /** No usable answer: a failure, an unexpected status or a malformed body. */
        object Unknown : Answer()
    }

    data class Remote(
        val versionCode: Int,
        val versionName: String,
        val publishedAt: String = "",
    )

    /**
     * Interpret a raw response. [code] is the HTTP status, [body] the JSON.
     * A malformed answer is treated as no answer at all.
     */
    fun interpret(code: Int, body: String?): Answer = when (code) {
        /**
         * A 200 with an unreadable body is Unknown, never NonePublished.
         */
        200 -> parse(body)?.let { Answer.Published(it) } ?: Answer.Unknown
        /**
         * Only a 404 whose body says error "none" means nothing is published; any other 404 is
         * Unknown.
         */
        404 -> if (isNoneYet(body)) Answer.NonePublished else Answer.Unknown
        else -> Answer.Unknown
    }

    private fun isNoneYet(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        return try {
            JSONObject(body).optString("error", "") == "none"
        } catch (e: Exception) {
            false
        }
    }

    fun parse(json: String?): Remote? {
        if (json.isNullOrBlank()) return null
        return try {
            val o = JSONObject(json)
            val code = when {
                // If "versionCode" is present it wins, even when it is not numeric. In that case
                // optInt gives 0, which is rejected below.
                o.has("versionCode") -> o.optInt("versionCode", 0)
                else -> o.optInt("version_code", 0)
            }
            // A zero, negative or missing code makes the whole answer malformed.
            if (code <= 0) return null
            val name = o.optString("versionName", "").ifBlank { o.optString("version_name", "") }
            Remote(
                versionCode = code,
                versionName = name.ifBlank { code.toString() },
                publishedAt = o.optString("published_at", "").ifBlank { o.optString("publishedAt", "") },
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Formats the leading yyyy-MM-dd of the server's timestamp as
     * "Mon d, yyyy", without converting it to a date object. Returns null
     * when the text does not start with such a date.
     */
    fun publishedDate(publishedAt: String): String? {
        // Only the leading date is read and any time part is ignored, e.g. month "03", day "05"
        // gives "Mar 5, " followed by the year.
        val found = Regex("""^(\d{4})-(\d{2})-(\d{2})""")
            .find(publishedAt.trim()) ?: return null
        val (year, month, day) = found.destructured
        // A month outside 01–12 yields null.
        val name = MONTHS.getOrNull(month.toInt() - 1) ?: return null
        val d = day.toInt()
        // The day is only range-checked to 1..31, not against the month's length.
        if (d !in 1..31) return null
        return "$name $d, $year"
    }

    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    fun label(versionName: String, versionCode: Int): String =
        "Version $versionName ($versionCode)"

    /** Newer by build number. */
    fun isNewer(installed: Int, remote: Int): Boolean = remote > installed
}
