package com.garrerix.app

import java.io.IOException

/**
 * Minimal HTTP-GET seam (swappable fetcher without touching call sites).
 *
 * Throws IOException on transport failure (timeout, DNS, connect). A non-2xx
 * response is returned normally with its code.
 */
interface HttpGet {
    data class Response(val code: Int, val body: String)

    @Throws(IOException::class)
    fun get(url: String): Response
}
