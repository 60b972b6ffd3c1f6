/*
 * Tests SongListFetcher's parsers: chapter timestamps from a description, YouTube URL detection
 * and video id extraction, brace-matched JSON extraction from page text, and semantic version
 * parsing. The id tests use a stubbed page source that echoes the id as the title.
 */
package app.windowcompat

import app.channel.YoutubePages
import app.channel.seg
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import versions.SemanticVersion

@RunWith(RobolectricTestRunner::class)
class SongListFetcherTest {
    @Test
    fun parseTimestamps() {
        // Lines without a leading time are ignored. Separators such as " -", "| " and the
        // parentheses around "Late" are stripped. The second 3:05 duplicates a start and is
        // dropped, and 1:02:03 is 3723 seconds.
        val text = "Tracks\n0:00 Intro -\n3:05 | Song A\n3:05 Dup\n 1:02:03 (Late)\n2:00 Two\nno time"
        // Segments are sorted by start, each ends where the next begins, and the last ends at the
        // duration.
        assertEquals(listOf(seg(0.0, 120.0, "Intro"), seg(120.0, 185.0, "Two"), seg(185.0, 3723.0, "Song A"), seg(3723.0, 4000.0, "Late")),
            SongListFetcher.parseTimestamps(text, 4000.0))
        // Unknown duration drops the last start; starts at or past the duration are dropped.
        assertEquals(3, SongListFetcher.parseTimestamps(text, 0.0).size)
        // A duration of 3000 drops the 3723 start, so "Song A" becomes the last segment and ends
        // at 3000.
        assertEquals(seg(185.0, 3000.0, "Song A"), SongListFetcher.parseTimestamps(text, 3000.0).last())
        // "12:345" is not a valid time, leaving a single start, and a single start gives no
        // segments.
        assertEquals(emptyList<Any>(), SongListFetcher.parseTimestamps("1:00 only one\n12:345 x", 600.0))
    }

    @Test
    fun youtubeUrlsAndIds() {
        // The host must be a YouTube host, in any case and with or without a subdomain. A
        // look-alike host or "youtube.com" appearing only in the path does not match.
        assertEquals(listOf(true, true, false, false, false), listOf("https://m.youtube.com/watch?v=x", "https://YOUTU.BE/x",
            "https://notyoutu.be/x", "http://127.0.0.1/youtube.com", "no url").map { SongListFetcher.isYoutubeUrl(it) })
        // The stub page echoes the requested id as the title, and its non-numeric length gives a
        // duration of 0.0.
        YoutubePages(emptyMap()) { id -> "var ytInitialPlayerResponse = {\"videoDetails\":{\"title\":\"$id\",\"lengthSeconds\":\"x\"}};" }.use {
            for (u in listOf("https://youtu.be/abcDEF1", "https://www.youtube.com/watch?v=abc_EF2&t=3", "https://youtube.com/shorts/abc-EF3",
                "https://youtube.com/live/abcDEF4", "https://youtube.com/embed/abcDEF5")) {
                val q = SongListFetcher.fetchPlayerInfo(u)!!
                // The id comes from the path of youtu.be, shorts, live and embed links, or from
                // the v parameter with any following "&..." dropped.
                assertEquals(u, q.title, u.substringAfterLast('/').removePrefix("watch?v=").substringBefore('&'))
                assertEquals(0.0, q.dur, 0.0)
            }
            // An empty id, a "!" in the id, a three-character id and a /c/ path all give null.
            for (u in listOf("https://youtu.be/", "https://youtube.com/watch?v=abc!def", "https://youtube.com/watch?v=abc", "https://youtube.com/c/abcdefgh"))
                assertNull(u, SongListFetcher.fetchPlayerInfo(u))
        }
    }

    @Test
    fun extractJsonObject() {
        // The first "ytInitialData" is not followed by "=", so the second one is used. Braces and
        // escaped quotes inside string values must not end the object early.
        val html = "ytInitialData is later; x = 1; ytInitialData = {\"a\":\"}{\\\"\",\"b\":{\"c\":1}};</script>"
        val o = SongListFetcher.extractJsonObject(html, "ytInitialData")!!
        assertEquals("}{\"", o.getString("a"))
        assertEquals(1, o.getJSONObject("b").getInt("c"))
        // Unbalanced or invalid JSON after the marker gives null, as does a missing marker.
        assertNull(SongListFetcher.extractJsonObject("ytInitialData = {\"a\":{1}", "ytInitialData"))
        assertNull(SongListFetcher.extractJsonObject("nothing", "ytInitialData"))
    }

    @Test
    fun parseVersion() {
        // The text after the hyphen becomes the pre-release part, and without a hyphen it is
        // empty.
        assertEquals(SemanticVersion(1, 2, 3, "beta.1"), SongListFetcher.parseVersion("1.2.3-beta.1"))
        assertEquals(SemanticVersion(10, 0, 7, ""), SongListFetcher.parseVersion("10.0.7"))
        // Two parts, a "v" prefix, blank text and null are all rejected.
        for (v in listOf("1.2", "v1.2.3", " ", null)) assertNull(SongListFetcher.parseVersion(v))
    }
}
