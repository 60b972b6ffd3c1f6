package net.calnovia.calnovia_app

import android.net.Uri
import app.channel.call
import app.channel.ffmpeg
import app.channel.startApp
import app.channel.store
import app.channel.waitMain
import bridge.Messenger
import com.yausername.ffmpeg.FFmpeg
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity
    private val events = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun setUp() {
        ToolService.running = false
        a = startApp()
        a.engine.messenger.dart = Messenger.Dart { _, m, args, _ -> if (m == "toolJob") events.add(args as Map<*, *>) }
    }

    private fun song() = store(a, ffmpeg(tmp.root.resolve("Song.mp3"), "-f", "lavfi", "-i", "sine=d=2"), true)
    private fun clip(size: String = "160x120") = store(a, ffmpeg(tmp.root.resolve("Clip.mp4"), "-f", "lavfi", "-i", "testsrc2=d=2:s=$size:r=25",
        "-f", "lavfi", "-i", "sine=d=2", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"), false)
    private fun list() = a.call("list").value as List<Map<*, *>>

    /** The tool call through the channel, then the service it starts, as the system would run it. */
    private fun tool(vararg args: Pair<String, Any?>) = Robolectric.buildService(ToolService::class.java, run {
        assertEquals(true, a.call("tool", *args).value)
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    }).create().startCommand(0, 1)

    private fun end(): Map<*, *> {
        waitMain { !ToolService.running && events.any { it["event"] == "done" || it["event"] == "fail" } }
        return events.last().also { events.clear() }
    }

    @Test
    fun tools() {
        val song = song().toString()
        val clip = clip().toString()
        for ((args, name, ms) in listOf(
            Triple(mapOf("op" to "audio", "uri" to clip, "name" to "Clip.mp4"), "Clip_audio.mp3", 2000),
            Triple(mapOf("op" to "audio", "uri" to clip, "name" to "Clip.mp4", "fmt" to "m4a"), "Clip_audio.m4a", 2000),
            Triple(mapOf("op" to "trim", "uri" to song, "name" to "Song.mp3", "video" to false, "start" to 500, "end" to 600), "Song_trim.mp3", 1000),
            Triple(mapOf("op" to "trim", "uri" to clip, "name" to "Clip.mp4", "start" to 0, "end" to 1000, "dur" to 2000), "Clip_trim.mp4", 1000),
            Triple(mapOf("op" to "compress", "uri" to song, "name" to "Song.mp3", "video" to false, "preset" to "small"), "Song_small.mp3", 2000),
            Triple(mapOf("op" to "compress", "uri" to song, "name" to "Song.mp3", "video" to false), "Song_small.mp3", 2000),
            Triple(mapOf("op" to "compress", "uri" to clip, "name" to "Clip.mp4", "preset" to "small"), "Clip_small.mp4", 2000),
            Triple(mapOf("op" to "compress", "uri" to clip, "name" to "Clip.mp4"), "Clip_small.mp4", 2000),
            Triple(mapOf("op" to "convert", "uri" to clip, "name" to "Clip.mp4", "fmt" to "mp3"), "Clip_converted.mp3", 2000),
            Triple(mapOf("op" to "convert", "uri" to song, "name" to "Song.mp3", "fmt" to "m4a", "video" to false), "Song_converted.m4a", 2000),
            Triple(mapOf("op" to "convert", "uri" to clip, "name" to "Clip.mp4", "fmt" to "mp4"), "Clip_converted.mp4", 2000))) {
            val before = list().map { it["uri"] }
            tool(*args.toList().toTypedArray())
            assertEquals(args.toString(), mapOf("event" to "done", "name" to name, "audio" to !name.endsWith("mp4")), end())
            val item = list().single { it["uri"] !in before }
            assertTrue("$item", (item["name"] as String).startsWith(name.substringBefore('.')) && (item["size"] as Long) > 0)
            val dur = (a.call("probe", "uri" to item["uri"]).value as Map<*, *>)["dur"] as Long
            assertTrue("$name $dur", dur in ms - 150..ms + 150)
        }
    }

    @Test
    fun secondToolWhileRunning() {
        assertEquals(true, a.call("tool", "op" to "audio", "uri" to "content://x").value)
        assertEquals(false, a.call("tool", "op" to "audio", "uri" to "content://x").value)
    }

    @Test
    fun cancel() {
        val clip = clip("1280x720").toString()
        for (viaNotification in listOf(false, true)) {
            val count = list().size
            val service = tool("op" to "convert", "uri" to clip, "name" to "Clip.mp4", "fmt" to "mp4")
            waitMain { ToolService.process != null }
            if (viaNotification) {
                val pi = shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent
                service.get().onStartCommand(shadowOf(pi).savedIntent, 0, 2)
            } else assertEquals(true, a.call("cancelTool").value)
            assertEquals(mapOf("event" to "fail", "message" to "Canceled"), end())
            assertEquals(count, list().size)
            assertEquals(listOf<String>(), a.cacheDir.list()!!.filter { it.startsWith("tool_") })
        }
    }

    @Test
    fun unopenableUri() {
        tool("op" to "audio", "uri" to "content://media/external_primary/video/media/999", "name" to "x.mp4")
        val e = end()
        assertEquals("fail", e["event"])
        assertTrue(e.toString(), (e["message"] as String).isNotEmpty())
    }

    @Test
    fun rules() {
        assertEquals(listOf("Extract audio", "Trim", "Compress", "Convert", "Convert"),
            listOf("audio", "trim", "compress", "convert", "x").map { ToolService.titleForOp(it) })
        fun audio(fmt: String, br: Boolean) = ArrayList<String>().also { ToolService.addAudioArgs(it, fmt, br) }
        assertEquals(listOf("-vn", "-c:a", "libmp3lame", "-q:a", "2"), audio("mp3", false))
        assertEquals(listOf("-vn", "-c:a", "aac", "-b:a", "256k"), audio("m4a", true))
        assertEquals("192k", audio("m4a", false).last())
        fun video(h: Int) = ArrayList<String>().also { ToolService.addVideoArgs(it, h, 30, "96k") }
        assertFalse("-vf" in video(0))
        assertEquals(listOf("-vf", "scale=-2:'trunc(min(480,ih)/2)*2'", "-c:v", "libx264"), video(480).take(4))
        assertEquals("30", video(0).let { it[it.indexOf("-crf") + 1] })
    }

    @Test
    fun progressFromOutTime() {
        val service = Robolectric.buildService(ToolService::class.java).create().get()
        FFmpeg.init(service)
        // 2 s of output against a 4 s job is 50%.
        service.runFfmpeg(arrayListOf("-f", "lavfi", "-i", "sine=d=2", tmp.root.resolve("p.wav").path), 4000, "t", "p")
        assertEquals(50, service.progress)
    }
}
