/*
 * Tests the parsing in VersionCheck with plain calls. An answer counts only when its status and
 * body are both readable. A published date is read only from a valid leading date.
 */
package com.garrerix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class VersionCheckTest {

    @Test
    fun onlyReadableAnswersCount() {
        assertEquals(VersionCheck.Answer.Unknown, VersionCheck.interpret(200, "not json"))
        // A non-numeric versionCode makes the answer Unknown, even though version_code holds a
        // number.
        assertEquals(VersionCheck.Answer.Unknown, VersionCheck.interpret(200, """{"versionCode":"six","version_code":6}"""))
        // Only a 404 whose error is "none" means nothing is published; any other 404 is Unknown.
        assertEquals(VersionCheck.Answer.Unknown, VersionCheck.interpret(404, """{"error":"gone"}"""))
        // A 500 is Unknown even when its body reads well.
        assertEquals(VersionCheck.Answer.Unknown, VersionCheck.interpret(500, """{"versionCode":6}"""))
        assertEquals(VersionCheck.Answer.NonePublished, VersionCheck.interpret(404, """{"error":"none"}"""))
        // With no name given, the name falls back to the code's digits, here "7".
        assertEquals(VersionCheck.Remote(7, "7", "2026-01-02"),
            VersionCheck.parse("""{"version_code":7,"publishedAt":"2026-01-02"}"""))
        assertFalse(VersionCheck.isNewer(5, 5))
    }

    @Test
    fun publishedDateReadsOnlyALeadingValidDate() {
        // Leading space and a time after the date are ignored.
        assertEquals("Mar 5, 2026", VersionCheck.publishedDate(" 2026-03-05T14:00:00Z"))
        // Month 13 and day 32 both fail, so only real calendar dates pass.
        assertNull(VersionCheck.publishedDate("2026-13-05"))
        assertNull(VersionCheck.publishedDate("2026-03-32"))
        assertNull(VersionCheck.publishedDate("March 5, 2026"))
    }
}
