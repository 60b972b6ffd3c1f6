/*
 * Exercises ToolService, which runs one ffmpeg job (extract audio, trim, compress or convert) on a
 * media uri and adds the result to the app's media list. A job is requested with the "tool" call
 * on the main channel, the test builds and starts the service intent that call queues, and toolJob
 * events are collected from the messenger. end pumps until the service is no longer running and a
 * done or fail event has come in. Further tests cover canceling, refusing a second call, the
 * argument builders and progress reporting.
 */
package net.calnovia.calnovia_app

import app.channel.*
import bridge.Messenger
import com.yausername.ffmpeg.FFmpeg
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity
    /**
     * A copy-on-write list, so it can be read while events are being appended without a
     * concurrent-modification error.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun setUp() {
        // Clears the static running flag, because a set flag makes the tool call answer false.
        ToolService.running = false
        a = startApp()
        a.engine.messenger.dart = Messenger.Dart { _, m, args, _ -> if (m == "toolJob") events.add(args as Map<*, *>) }
    }

    private fun list() = a.call("list").value as List<Map<*, *>>

    /** The tool call through the channel, then the service it starts, run as the system would. */
    private fun tool(vararg args: Pair<String, Any?>) = run { assertEquals(true, a.call("tool", *args).value)
        // Checks that the call accepted the job, then wraps the queued intent in a service
        // controller that has not been created yet, so the caller decides when it runs.
        Robolectric.buildService(ToolService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService) }

    private fun end(): Map<*, *> {
        waitMain { !ToolService.running && events.any { it["event"] == "done" || it["event"] == "fail" } }
        // Returns the final event and clears the list for the next job.
        return events.last().also { events.clear() }
    }

    @Test
    fun tools() {
        val song = media(a, tmp.root.resolve("Song.mp3"), "sine=d=2").toString()
        val clip = media(a, tmp.root.resolve("Clip.mp4"), "testsrc2=d=2:s=160x120:r=25", "sine=d=2").toString()
        val wav = media(a, tmp.root.resolve("Tone.wav"), "sine=d=2").toString()
        for ((spec, name) in listOf("clip op=audio" to "Clip_audio.mp3", "clip op=audio fmt=m4a" to "Clip_audio.m4a",
            "song op=trim start=500 end=600" to "Song_trim.mp3", "wav op=trim start=0 end=1000" to "Tone_trim.m4a", "clip op=trim start=0 end=1000" to "Clip_trim.mp4",
            "song op=compress preset=small" to "Song_small.mp3", "song op=compress" to "Song_small.mp3",
            "clip op=compress preset=small" to "Clip_small.mp4", "clip op=compress" to "Clip_small.mp4",
            "clip op=convert fmt=mp3" to "Clip_converted.mp3", "song op=convert fmt=m4a" to "Song_converted.m4a",
            "clip op=convert fmt=mp4" to "Clip_converted.mp4")) {
            val (uri, file) = mapOf("song" to (song to "Song.mp3"), "wav" to (wav to "Tone.wav"), "clip" to (clip to "Clip.mp4"))[spec.substringBefore(' ')]!!
            // The first word picks the input and the rest become key=value pairs, with numbers
            // parsed as Long. For example, "song op=trim start=500 end=600" becomes op=trim,
            // start=500L, end=600L, plus uri, name and video=false.
            val args = spec.split(" ").drop(1).map { it.substringBefore('=') to it.substringAfter('=').let { v -> v.toLongOrNull() ?: v } } +
                listOf("uri" to uri, "name" to file, "video" to (file == "Clip.mp4"))
            val before = list().map { it["uri"] }
            tool(*args.toTypedArray()).create().startCommand(0, 1)
            // The event must name the expected output file, with audio true for every output
            // except an .mp4.
            assertEquals(spec, mapOf("event" to "done", "name" to name, "audio" to !name.endsWith("mp4")), end())
            // The new file is the only listed uri that was absent before the job.
            val item = list().single { it["uri"] !in before }
            assertTrue("$item", (item["name"] as String).startsWith(name.substringBefore('.')))
            // The clip is at least one second; the others keep the input's 2 s.
            val dur = (a.call("probe", "uri" to item["uri"]).value as Map<*, *>)["dur"] as Long
            assertEquals(name, if ("trim" in spec) 1000.0 else 2000.0, dur.toDouble(), 150.0)
        }
    }

    @Test
    fun cancel() {
        // A 3 s 1280x720 clip at 30 fps, so converting it lasts long enough to cancel.
        val clip = media(a, tmp.root.resolve("Big.mp4"), "testsrc2=d=3:s=1280x720:r=30", "sine=d=3").toString()
        for (viaNotification in listOf(false, true)) {
            val count = list().size
            ToolService.process = null // a destroyed run leaves its process behind
            val service = tool("op" to "convert", "uri" to clip, "name" to "Big.mp4", "fmt" to "mp4").create().startCommand(0, 1)
            // Waits until an ffmpeg process exists, so the cancel reaches a running job.
            waitMain { ToolService.process != null }
            if (!viaNotification) assertEquals(true, a.call("cancelTool").value)
            else service.get().onStartCommand(shadowOf(shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent, 0, 2)
            // Both cancel paths end in a fail event reading "Canceled".
            assertEquals(mapOf("event" to "fail", "message" to "Canceled"), end())
            assertEquals(count, list().size)
            // The list is unchanged and no tool_ working files remain in the cache.
            assertEquals(listOf<String>(), a.cacheDir.list()!!.filter { it.startsWith("tool_") })
        }
    }

    @Test
    fun unopenableUriAndSecondTool() {
        // A content uri for a media id that the app can't open.
        val service = tool("op" to "audio", "uri" to "content://media/external_primary/video/media/999", "name" to "x.mp4")
        // While one runs, a second tool call gets false.
        assertEquals(false, a.call("tool", "op" to "audio").value)
        service.create().startCommand(0, 1)
        val e = end()
        // The failure message includes the uri's media/999 path.
        assertTrue("$e", e["event"] == "fail" && "media/999" in e["message"] as String)
    }

    @Test
    fun rules() {
        assertEquals(listOf("Extract audio", "Trim", "Compress", "Convert", "Convert"),
            listOf("audio", "trim", "compress", "convert", "x").map { ToolService.titleForOp(it) })
        fun audio(fmt: String, br: Boolean) = ArrayList<String>().also { ToolService.addAudioArgs(it, fmt, br) }
        // MP3 uses libmp3lame at quality 2; m4a uses AAC at 256k when the flag is true and 192k
        // when it is false.
        assertEquals(listOf("-vn", "-c:a", "libmp3lame", "-q:a", "2"), audio("mp3", false))
        assertEquals(listOf("-vn", "-c:a", "aac", "-b:a", "256k"), audio("m4a", true))
        assertEquals("192k", audio("m4a", false).last())
        fun video(h: Int) = ArrayList<String>().also { ToolService.addVideoArgs(it, h, 30, "96k") }
        // Height 0 adds no scale filter. Height 480 caps the output at 480 and rounds it down to
        // even, and width -2 keeps the aspect ratio with an even width.
        assertFalse("-vf" in video(0))
        assertEquals(listOf("-vf", "scale=-2:'trunc(min(480,ih)/2)*2'", "-c:v", "libx264"), video(480).take(4))
        // The CRF value comes from the third argument, here 30.
        assertEquals("30", video(0).let { it[it.indexOf("-crf") + 1] })
    }

    @Test
    fun progressFromOutTime() {
        val service = Robolectric.buildService(ToolService::class.java).create().get()
        // FFmpeg must be initialized with the service before runFfmpeg is called.
        FFmpeg.init(service)
        // 2 s of output against a 4 s job is 50%.
        service.runFfmpeg(arrayListOf("-f", "lavfi", "-i", "sine=d=2", tmp.root.resolve("p.wav").path), 4000, "t", "p")
        assertEquals(50, service.progress)
    }
}
