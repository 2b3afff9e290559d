package com.garrerix.app

import java.net.URI
import java.net.URLDecoder

/**
 * External-link gate — PURE (no Android). The page emits
 * pssports://open?url=<encoded>, the wrapper decodes it and, if it passes the
 * allow-list, opens it in a DEVICE BROWSER, never in the WebView.
 */
object OutLink {
    /** The wrapper-exit allow-list, lowercase. */
    val HOSTS: Set<String> = setOf(
        "tally-one.example",
        "",
        "tally-two.example",
        "www.tally-two.example",
        "campus.tally-one.example",
    )

    private const val MAX_LENGTH = 2048

    /** Validate a pssports://open?url=... link; return the https target to
     *  open in a browser, or null to refuse. */
    fun fromLink(link: String?): String? {
        if (link.isNullOrEmpty()) return null
        val uri = try { URI(link) } catch (e: Exception) { return null }
        if (!"pssports".equals(uri.scheme, ignoreCase = true)) return null
        if (!"open".equals(uri.host, ignoreCase = true)) return null
        val raw = uri.rawQuery ?: return null
        val urlParams = raw.split('&').filter { it.startsWith("url=") }
        if (urlParams.size != 1) return null
        val encoded = urlParams[0].substring("url=".length)
        val target = try {
            URLDecoder.decode(encoded, "UTF-8")
        } catch (e: Exception) { return null }
        return allowed(target)
    }

    /** Returns the url when it is allowed to open in a browser, else null. Pure. */
    fun allowed(url: String?): String? {
        if (url.isNullOrEmpty() || url.length > MAX_LENGTH) return null
        if (url.any { it.isWhitespace() || it.code < 0x20 || it == '\\' }) return null
        val uri = try { URI(url) } catch (e: Exception) { return null }
        if (!uri.isAbsolute || uri.isOpaque) return null
        if (uri.scheme != "https") return null
        if (uri.rawUserInfo != null) return null
        if (uri.port != -1 && uri.port != 443) return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in HOSTS) return null
        return url
    }

    /** A user-facing label for the destination: its lowercase host, else the
     *  url itself. Pure. */
    fun label(url: String): String {
        val host = try { URI(url).host } catch (e: Exception) { null }
        if (host != null) return host.lowercase().removePrefix("")
        return url
    }
}
