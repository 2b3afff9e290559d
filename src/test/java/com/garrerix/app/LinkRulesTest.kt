/*
 * Exercises the URL rules with plain calls and no phone. LaunchUrl tags site URLs with the build
 * number and sends anything that is not the site to the tagged root. OutLink accepts only listed
 * https hosts, gives their lowercased host as a label, and reads the target from the single url
 * parameter of an open link.
 */
package com.garrerix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure URL rules the launcher and the link gate rest on. */
class LinkRulesTest {

    @Test
    fun launchUrlTagsOnceAndFallsBackToTheRoot() {
        val host = "app-host.example"
        // A bare trailing "?" becomes "?apk=5" rather than "?&apk=5".
        assertEquals("https://app-host.example/?apk=5", LaunchUrl.tag("https://app-host.example/?", 5))
        // An apk parameter that is already present is kept with its own value and not added a
        // second time.
        assertEquals("https://app-host.example/a?apk=2", LaunchUrl.tag("https://app-host.example/a?apk=2", 5))
        // A trailing "&" is reused, so no empty pair appears.
        assertEquals("https://app-host.example/a?b=1&apk=5", LaunchUrl.tag("https://app-host.example/a?b=1&", 5))
        // In order: plain http, an explicit port, user info, another host, a bad port, and null;
        // none counts as the site.
        for (foreign in listOf("http://app-host.example/", "https://app-host.example:8443/", "https://u@app-host.example/",
                "https://evil.example/", "https://app-host.example:bad/", null)) {
            assertFalse(foreign.toString(), LaunchUrl.isOurs(foreign, host))
            assertEquals("https://app-host.example/?apk=5", LaunchUrl.resolve(foreign, host, 5))
        }
    }

    @Test
    fun outLinkAllowsOnlyListedHttpsTargets() {
        val ok = "https://www.tally-two.example/x?y=1"
        // The url parameter is decoded and returned as it was given.
        assertEquals(ok, OutLink.fromLink("pssports://open?url=https%3A%2F%2Fwww.tally-two.example%2Fx%3Fy%3D1"))
        assertEquals("campus.tally-one.example", OutLink.label("https://Campus.Tally-One.example/a"))
        // Refused in turn: a port, credentials, a space, a backslash before "@", a scheme-relative
        // URL, and an over-long URL.
        for (bad in listOf("https://tally-one.example:8443/", "https://u:p@tally-one.example/", "https://tally-one.example/a b",
                "https://tally-one.example\\@evil.example/", "//tally-one.example/", "https://" + "a".repeat(2048))) {
            assertNull(bad, OutLink.allowed(bad))
        }
        // Two url parameters make the link ambiguous, so it is refused.
        assertNull(OutLink.fromLink("pssports://open?url=https%3A%2F%2Ftally-one.example&url=https%3A%2F%2Ftally-two.example"))
        assertNull(OutLink.fromLink("pssports://other?url=https%3A%2F%2Ftally-one.example"))
        // Only the app's own scheme with the open host is read.
        assertNull(OutLink.fromLink("https://open?url=https%3A%2F%2Ftally-one.example"))
    }
}
