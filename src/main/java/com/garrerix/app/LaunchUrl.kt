package com.garrerix.app

import java.net.URI

/**
 * Resolves which URL the wrapper should OPEN and appends the apk= build tag.
 * Pure — no Android — so it is plain-JVM unit-testable.
 *
 * The contract:
 * bare host root -> append apk; an existing query -> & (never doubled);
 * preserve other params and the fragment; an existing apk param in ANY value
 * is left untouched; foreign / non-https / userinfo / non-default-port /
 * malformed input falls back to the DEFAULT URL.
 */
object LaunchUrl {

    /** The safe default: the site root. Also the fallback for any rejection. */
    fun defaultUrl(host: String): String = "https://$host/"

    /** The wrapper-download URL. */
    fun downloadUrl(host: String): String = "https://$host"

    /** The version-check endpoint URL for a host. */
    fun versionUrl(host: String): String = "https://$host$VERSION_PATH"

    /** Is the candidate a non-null https URL on [host]? Malformed/off -> false. */
    fun isOurs(url: String?, host: String): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val u = URI(url)
            u.scheme.equals("https", ignoreCase = true) &&
                u.host.equals(host, ignoreCase = true) &&
                (u.port == -1 || u.port == 443) &&
                u.userInfo == null
        } catch (e: Exception) { false }
    }

    /**
     * Append (or RESPECT) the apk= tag. When a query already exists, use &
     * (never a second ?). A URL that ALREADY carries an apk param in any value
     * is returned UNCHANGED.
     */
    fun tag(url: String, versionCode: Int): String {
        val hash = url.indexOf('#')
        val base = if (hash >= 0) url.substring(0, hash) else url
        val frag = if (hash >= 0) url.substring(hash) else ""

        val q = base.indexOf('?')
        val query = if (q >= 0) base.substring(q + 1).split('&') else emptyList()
        // Respect an existing apk in ANY value: do not stack a second, and do
        // not override the site's own param.
        if (query.any { it.startsWith("apk=") }) return url

        val sep = when {
            q < 0 -> "?"
            base.endsWith("?") || base.endsWith("&") -> ""
            else -> "&"
        }
        return base + sep + "apk=" + versionCode + frag
    }

    /** Resolve the single launch URL: requested (if ours) else default, then tag. */
    fun resolve(requested: String?, host: String, versionCode: Int): String {
        val base = if (isOurs(requested, host)) requested!! else defaultUrl(host)
        return tag(base, versionCode)
    }

    private const val VERSION_PATH = "/app/version"
}
