/*
 * Tests title clean-up and artist/track extraction. Decorations are stripped from video titles,
 * and artist and track come from metadata when present, otherwise from splitting the title.
 */
package app.i18n

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class TitleCleanerTest {
    @Test
    fun cleanTitleDropsDecorationsAndKeepsTheRest() {
        // Parenthesised promo tags such as "(Official MV)" are removed, while "[Live]" is kept.
        assertEquals("Song [Live]", TitleCleaner.cleanTitle("Song (Official MV) [Live]"))
        assertEquals("Song (feat. X)", TitleCleaner.cleanTitle("Song (feat. X) 【HD】"))
        // A leading track number like "01. " and a " | Channel" suffix are both removed.
        assertEquals("Song", TitleCleaner.cleanTitle("01. Song | Channel"))
        assertEquals("Song", TitleCleaner.cleanTitle("Song Lyrics"))
        assertEquals("Song", TitleCleaner.cleanTitle("Song #kpop ♥"))
        // A bar without surrounding spaces is kept, and a leading number with no dot is not
        // treated as a track number.
        assertEquals("A|B", TitleCleaner.cleanTitle("A|B"))
        assertEquals("7 Rings", TitleCleaner.cleanTitle("7 Rings"))
        // All decoration: the raw title stays, trimmed.
        assertEquals("(Official MV)", TitleCleaner.cleanTitle(" (Official MV) "))
    }

    @Test
    fun artistAndTrackFromMetadataElseFromTitle() {
        val meta = JSONObject().put("artist", "A, B").put("track", "T (Audio)").put("uploader", "U")
        // With both artist and track in the metadata, the title is ignored. Only the first listed
        // artist is kept, and the track is cleaned of "(Audio)".
        assertEquals("A" to "T", TitleCleaner.parseArtistTrack("x - y", meta))
        // Artist without track: the title is split, the uploader minus " - Topic" is the fallback.
        val topic = JSONObject().put("artist", "A").put("uploader", "Band - Topic")
        assertEquals("Band" to "Song", TitleCleaner.parseArtistTrack("Song", topic))
        // A "Artist - Title" pattern wins over the uploader, and the decoration on the title is
        // dropped.
        assertEquals("IU" to "Palette", TitleCleaner.parseArtistTrack("IU - Palette (Official MV)", topic))
        // With no separator and no metadata, the artist is empty and the whole title is the track.
        assertEquals("" to "Jay-Z Song", TitleCleaner.parseArtistTrack("Jay-Z Song", null))
        // A quoted title after the artist is also split.
        assertEquals("Artist" to "Song", TitleCleaner.splitArtistTitle("Artist 'Song'", "F"))
        // An artist part of 41 characters is not accepted, so the fallback artist is used and the
        // whole title is kept.
        assertEquals("F" to "${"a".repeat(41)} - b", TitleCleaner.splitArtistTitle("${"a".repeat(41)} - b", "F"))
    }
}
