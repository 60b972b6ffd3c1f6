/*
 * Drives the ffmpeg progress handler with key=value lines and checks three things: the progress
 * events sent through the service callback, the service's progress field and notification, and the
 * bounded history of kept output lines. Events go through the main looper, so the looper is idled
 * before the assertions.
 */
package app.i18n

import android.app.NotificationManager
import android.os.Looper
import net.calnovia.calnovia_app.ToolService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FfmpegProgressHandlerTest {
    @Test fun progressGoesOutAndErrorLinesAreKept() {
        val service = Robolectric.buildService(ToolService::class.java).create().get()
        val events = mutableListOf<Map<String, Any?>>()
        ToolService.callback = { events += it }
        val lines = ArrayDeque<String>()
        // The duration is 60000 ms, so out_time_us=30000000 (30 s) is 50%, and 90000000 (90 s)
        // would be 150% but is capped at 99.
        val handler = FfmpegProgressHandler(60_000, service, "Song", "tag", lines)
        listOf("out_time_us=30000000", "out_time_ms= 30000000 ", "frame=10", "out_time_us=N/A", "out_time_us=90000000", "Error: x=1")
            .forEach { handler.invoke(it) }
        (1..13).forEach { handler.invoke("line $it") }
        // With a zero duration, no progress event is sent.
        FfmpegProgressHandler(0, service, "", "", ArrayDeque<String>()).invoke("out_time_us=1")
        shadowOf(Looper.getMainLooper()).idle()
        // Only two events come out of all these lines; the N/A value and the non-time lines send
        // nothing.
        assertEquals(listOf(mapOf("event" to "progress", "p" to 50.0), mapOf("event" to "progress", "p" to 99.0)), events)
        assertEquals(99, service.progress)
        val n = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(99, shadowOf(n).progress)
        assertEquals((2..13).map { "line $it" }, lines.toList())
        ToolService.callback = null
    }
}
