/*
 * Checks the alerts bridge's pure functions in NotifyApi and NotifyStore by calling them with
 * literal inputs, with no device or server involved. The cases cover reading the connect link,
 * mapping server status and body pairs to outcomes, shaping push data into a note, and deciding
 * when a token must be sent. Only the token send needs a collaborator: an HttpPost object that
 * records the request instead of sending it.
 */
package com.garrerix.app.notify

import com.garrerix.app.HttpGet
import com.garrerix.app.HttpPost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure rules of the alerts bridge: the link, the server's answers, the note. */
class NotifyRulesTest {
    /**
     * A 32-character lowercase hex code. The handoff test also passes its uppercase form, which
     * must be rejected.
     */
    private val code = "0123456789abcdef0123456789abcdef"
    private val host = "app-host.example"

    @Test
    fun handoffTrustsOnlyTheConnectLinkAndSitePaths() {
        assertEquals(NotifyApi.Handoff(code, "https://app-host.example/games/1"),
            NotifyApi.handoff("pssports", "notify", "/connect", code, "/games/1", host))
        assertNull(NotifyApi.handoff("pssports", "notify", "/connect", code.uppercase(), null, host))
        assertNull(NotifyApi.handoff("https", "notify", "/connect", code, null, host))
        // Rejected back paths: one that starts with two slashes, one with a backslash after its
        // slash, one that carries a query, one with no leading slash, and one 202 characters long.
        // Each path is also the assertion message, so a failure names it.
        for (back in listOf("//evil.example/x", "/\\evil", "/a?b=1", "games", "/" + "a".repeat(201))) {
            assertNull(back, NotifyApi.backUrl(back, host))
        }
    }

    @Test
    fun serverAnswersMapToOutcomes() {
        val secret = "a".repeat(64)
        // A 201 counts as Yes only when the secret has the accepted length. The 64-character
        // secret passes, while a short one gives Failed.
        assertEquals(NotifyApi.Registered.Yes(secret), NotifyApi.parseRegistered(201, """{"secret":"$secret"}"""))
        assertEquals(NotifyApi.Registered.Failed, NotifyApi.parseRegistered(201, """{"secret":"short"}"""))
        // A 400 means Expired only when the error is invalid_code. Any other error text gives
        // Failed.
        assertEquals(NotifyApi.Registered.Expired, NotifyApi.parseRegistered(400, """{"error":"invalid_code"}"""))
        assertEquals(NotifyApi.Registered.Failed, NotifyApi.parseRegistered(400, """{"error":"other"}"""))
        assertEquals(NotifyApi.Registered.NotReady, NotifyApi.parseRegistered(503, """{"error":"not_configured"}"""))
        // A 200 with an empty body is SENT. A 404 is GONE only when its JSON names not_registered,
        // so a non-JSON 404 body gives FAILED.
        assertEquals(NotifyApi.TokenResult.SENT, NotifyApi.parseToken(200, ""))
        assertEquals(NotifyApi.TokenResult.GONE, NotifyApi.parseToken(404, """{"error":"not_registered"}"""))
        assertEquals(NotifyApi.TokenResult.FAILED, NotifyApi.parseToken(404, "<html>"))

        // Keeps the URL and JSON of the one POST that sendToken makes, so the endpoint and the
        // token field can be checked afterwards.
        var sent: Pair<String, String>? = null
        val http = object : HttpPost {
            override fun post(url: String, json: String) = HttpGet.Response(200, "").also { sent = url to json }
        }
        NotifyApi.sendToken(http, host, code, secret, "tok", 5)
        assertEquals("https://app-host.example/app/push/token", sent!!.first)
        assertEquals("tok", JSONObject(sent!!.second).getString("token"))
    }

    @Test
    fun notesAndLabels() {
        assertNull(NotifyApi.note(mapOf("title" to " ", "body" to "", "url" to "https://app-host.example/x"), host))
        val note = NotifyApi.note(mapOf("body" to " Tip-off ", "url" to "https://app-host.example:444/x", "tag" to "t".repeat(130)), host)!!
        assertEquals("https://app-host.example/", note.url)
        assertEquals("Tip-off", note.body)
        assertEquals(120, note.tag!!.length)
        assertNull(NotifyApi.note(mapOf("title" to "T", "tag" to "  "), host)!!.tag)

        assertEquals("Samsung Galaxy S24", NotifyApi.deviceLabel("samsung", "Galaxy S24"))
        assertEquals("Pixel 8", NotifyApi.deviceLabel("Google", "Pixel 8"))
        assertEquals("Samsung SM-S921", NotifyApi.deviceLabel("samsung", "Samsung SM-S921"))
        assertEquals("Android", NotifyApi.deviceLabel(" ", null))

        assertFalse(NotifyStore.needsTokenSend(false, "new", "old"))
        assertFalse(NotifyStore.needsTokenSend(true, " ", "old"))
        assertFalse(NotifyStore.needsTokenSend(true, "same", "same"))
    }
}
