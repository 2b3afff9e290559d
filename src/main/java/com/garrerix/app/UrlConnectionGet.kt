package com.garrerix.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The production HttpGet/HttpPost: java.net.HttpURLConnection.
 *
 * Hard bounds:
 * - connect+read TIMEOUT (default 6s) so a dead/slow network can't hang the
 * caller;
 * - BODY CAP (default 64KB): reading stops at the cap so an oversized
 * response can't exhaust memory;
 * - NEVER FOLLOWS REDIRECTS (instanceFollowRedirects=false): a redirect
 * surfaces as its real code;
 * - DOES NOT CACHE (useCaches=false);
 * - A FIXED, IDENTIFIABLE USER-AGENT.
 *
 * get/post share send/readUpTo so the rules can't drift between the two verbs.
 */
class UrlConnectionGet(
    private val timeoutMs: Int = 6000,
    private val maxBytes: Int = MAX_BYTES,
) : HttpGet, HttpPost {

    @Throws(IOException::class)
    override fun get(url: String): HttpGet.Response = send(url, json = null)

    @Throws(IOException::class)
    override fun post(url: String, json: String): HttpGet.Response = send(url, json = json)

    @Throws(IOException::class)
    private fun send(url: String, json: String?): HttpGet.Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                // POST only when a body is sent; otherwise the default GET.
                if (json != null) requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            // Write the body BEFORE reading the response.
            if (json != null) {
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { String(readUpTo(it, maxBytes), Charsets.UTF_8) } ?: ""
            HttpGet.Response(code, body)
        } finally {
            conn.disconnect()
        }
    }

    /** Read at most [max] bytes, then STOP (never drain an oversized body). */
    @Throws(IOException::class)
    private fun readUpTo(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (total < max) {
            val want = minOf(buf.size, max - total)
            val n = input.read(buf, 0, want)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    companion object {
        const val MAX_BYTES = 65536
        val USER_AGENT = "Mozilla/5.0 (Linux; Android) PostseasonApp/${BuildConfig.VERSION_NAME}"
    }
}
