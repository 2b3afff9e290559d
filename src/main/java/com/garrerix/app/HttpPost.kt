package com.garrerix.app

import java.io.IOException

/**
 * HTTP-POST seam, sibling to HttpGet. Kept SEPARATE from [HttpGet] so the
 * GET seam stays GET-only. Same throw-on-transport-failure contract as HttpGet.
 *
 * Returns the raw [HttpGet.Response] (code + body, no parsing).
 */
interface HttpPost {
    @Throws(IOException::class)
    fun post(url: String, json: String): HttpGet.Response
}
