/*
 * Checks that the destination-line handler sets the download service's title from the first
 * "[download] Destination:" line. The file name is used without its extension and without a
 * leading segment prefix.
 */
package app.i18n

import net.calnovia.calnovia_app.DownloadService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DestinationLineHandlerTest {
    /**
     * Feeds each line to a fresh handler, with zero progress and zero time, and returns the title
     * it set on the service.
     */
    private fun titleOf(vararg lines: String) = DownloadService().also { s ->
        val h = DestinationLineHandler(s)
        lines.forEach { h.invoke(0f, 0L, it) }
    }.title

    @Test
    fun firstDestinationNamesTheTitleWithoutLeadingSegPrefix() {
        // The "seg12_" prefix and the ".mp4" extension are removed, and the later destination line
        // does not replace the first title.
        assertEquals("Intro", titleOf("[generic] x", "[download] Destination: /c/dl_1/seg12_Intro.mp4", "[download] Destination: /c/dl_1/seg13_Next.mp4"))
        // The prefix is removed only at the start, so "a_seg1_x" keeps its inner "seg1".
        assertEquals("a_seg1_x", titleOf("[download] Destination: /c/dl_1/a_seg1_x.ts"))
        // With no destination line, the title stays empty.
        assertEquals("", titleOf("[download] 5.0% of 1MiB"))
    }
}
