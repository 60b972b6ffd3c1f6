/*
 * Runs downloads end to end. Requests go through the calnovia/main method channel of a Robolectric
 * MainActivity, the test creates and starts each service intent that gets queued, and the job
 * events sent back over the messenger are collected in jobs. A local HttpServer serves files from
 * a temp directory that ffmpeg fills with a three-second clip, an MP3 tone or a live HLS stream.
 * Each test pumps the main looper until an event arrives, then reads the saved files back through
 * the list call and measures their length with MediaMetadataRetriever.
 */
package net.calnovia.calnovia_app

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import app.collect.MethodCall
import bridge.Messenger
import channel.MethodResult
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The download jobs through the main channel, against media served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DownloadServiceTest {
    /**
     * Served by the HTTP handler and deleted in tearDown.
     */
    private val dir: File = Files.createTempDirectory("dlt").toFile()
    /**
     * Port 0 lets the system choose a free port, and url() reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The live HLS ffmpeg process, which keeps running until tearDown destroys it.
     */
    private var hls: Process? = null
    /**
     * Arguments of each "job" message, in arrival order; awaitEvent empties it after a match.
     */
    private val jobs = mutableListOf<Map<*, *>>()
    private lateinit var activity: MainActivity
    /**
     * Incremented for each service started by pumpUntil; record also uses it to find that run's
     * dl_<id> cache directory.
     */
    private var startId = 0

    @Before
    fun setUp() {
        // Only the last path segment names the file. "slow.mp4" serves clip.mp4's bytes in
        // 512-byte chunks with 300 ms pauses, which leaves time to cancel mid-transfer. A missing
        // file gets a 404 with length -1, which means no body.
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path.substringAfterLast('/'))
            val slow = f.name == "slow.mp4"
            val body = if (slow) File(dir, "clip.mp4").readBytes() else if (f.isFile) f.readBytes() else null
            ex.responseHeaders.add("Content-Type", if (f.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else if (f.name.endsWith(".mp3")) "audio/mpeg" else "video/mp4")
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // A write fails if the client drops the connection mid-body; the exception is caught
            // so ex.close() still runs.
            try { body?.toList()?.chunked(if (slow) 512 else body.size)?.forEach { ex.responseBody.write(it.toByteArray()); ex.responseBody.flush(); if (slow) Thread.sleep(300) } } catch (e: Exception) {}
            ex.close()
        }
        server.start()
        // A 3 s 160x120 test pattern with a sine track in H.264/AAC; -shortest keeps the file at
        // the shorter input's length. waitFor blocks until the file is written.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i", "sine=duration=3",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", File(dir, "clip.mp4").path).waitFor()
        device.DeviceStandIns.install(RuntimeEnvironment.getApplication())
        DownloadService.initialized = false // each test has a new application (and native library dir)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Replaces the Dart side so that only "job" messages are kept, each as its argument map.
        activity.engine.messenger.dart = Messenger.Dart { _, method, args, _ -> if (method == "job") jobs.add(args as Map<*, *>) }
    }

    @After
    fun tearDown() {
        hls?.destroy()
        server.stop(0)
        dir.deleteRecursively()
    }

    /**
     * "-v error" limits ffmpeg's output to errors and "-y" overwrites. The process starts without
     * being waited on; callers add waitFor when they need the file.
     */
    private fun ffmpeg(vararg args: String) = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y") + args).inheritIO().start()

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /**
     * The value is read right after send, so only a reply given during send is seen. A success
     * gives its result, an error gives its code, and notImplemented leaves null.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        var value: Any? = null
        activity.engine.messenger.send("calnovia/main", MethodCall(method, hashMapOf(*args)), object : MethodResult {
            override fun success(result: Any?) { value = result }
            override fun error(code: String?, message: String?, details: Any?) { value = code }
            override fun notImplemented() {}
        })
        return value
    }

    /** Runs the main looper and the services the app starts, as the phone would, until [done]. */
    private fun pumpUntil(done: () -> Boolean) {
        // Real-time limit of 120 s; the assertion reports the events seen so far.
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            assertTrue("timed out; events: $jobs", System.currentTimeMillis() < end)
            // Robolectric only queues started services, so each queued intent is built, created
            // and started here under a fresh startId.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
                Robolectric.buildService(DownloadService::class.java, it).create().startCommand(0, ++startId)
            }
            // Runs the queued main-looper tasks, then sleeps briefly so background threads and the
            // server can progress in real time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun awaitEvent(event: String): Map<*, *> {
        pumpUntil { jobs.any { it["event"] == event } }
        // Returns the first matching event and clears the list, so the next wait sees only newer
        // events.
        return jobs.first { it["event"] == event }.also { jobs.clear() }
    }

    /**
     * Keys each listed item by its name; if two items share a name, the later one wins.
     */
    private fun listed(): Map<String, Map<*, *>> =
        (call("list") as List<*>).associate { (it as Map<*, *>)["name"] as String to it }

    private fun durationMs(item: Map<*, *>?): Long = MediaMetadataRetriever().run {
        setDataSource(activity, Uri.parse(item!!["uri"] as String))
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
    }

    /** Waits until segment [seg] of the current live request has been recorded for 3 s. */
    private fun record(seg: Int) {
        // Waits for the current run's cache directory to hold a file whose name starts with
        // seg<seg>_, then lets 3 s of wall time pass while pumping.
        pumpUntil { File(activity.cacheDir, "dl_$startId").listFiles().orEmpty().any { it.name.startsWith("seg${seg}_") } }
        val until = System.currentTimeMillis() + 3000
        pumpUntil { System.currentTimeMillis() > until }
    }

    @Test
    fun videoAndMp3DownloadsAreSavedAndListed() {
        assertEquals(true, call("download", "url" to url("clip.mp4"), "mode" to "video"))
        pumpUntil { jobs.any { it["event"] == "done" } }
        // The first event of a job is "start", and progress events carry the title "clip" taken
        // from clip.mp4.
        assertEquals("start", jobs.first()["event"])
        assertTrue(jobs.any { it["event"] == "progress" && it["title"] == "clip" })
        jobs.clear()
        call("download", "url" to url("clip.mp4"), "mode" to "mp3")
        assertEquals(true, awaitEvent("done")["audio"])
        val items = listed()
        assertEquals("video", items["clip.mp4"]!!["kind"])
        assertEquals("audio", items["clip.mp3"]!!["kind"])
        // The source is 3 s long, so the MP3 must measure between 2.5 and 3.5 s.
        assertTrue(durationMs(items["clip.mp3"]) in 2500..3500)
    }

    @Test
    fun mp3SourceIsEncodedApartFromTheEnginesFile() {
        // A 2 s MP3 source; the saved file keeps the name tone.mp3 and must measure 1.5 to 2.5 s.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", "-c:a", "libmp3lame", File(dir, "tone.mp3").path).waitFor()
        call("download", "url" to url("tone.mp3"), "mode" to "mp3")
        assertEquals("tone.mp3", awaitEvent("done")["name"])
        assertTrue(durationMs(listed()["tone.mp3"]) in 1500..2500)
    }

    @Test
    fun chaptersPlanSavesOneMp3PerSong() {
        // Each entry has s and e in seconds, a title t and an index i. "01. Alpha - One (Official
        // MV)" must be saved as "Alpha - One.mp3", without the leading number or the bracketed
        // suffix. The parts cover 0–1 s and 1–3 s, hence the ranges below.
        val plan = """[{"s":0,"e":1,"t":"01. Alpha - One (Official MV)","i":1},{"s":1,"e":3,"t":"Beta","i":2}]"""
        call("download", "url" to url("clip.mp4"), "mode" to "mp3", "chapters" to plan)
        assertEquals(listOf("Alpha - One.mp3", "Beta.mp3"), awaitEvent("done")["files"])
        val items = listed()
        assertTrue(durationMs(items["Alpha - One.mp3"]) in 800..1300)
        assertTrue(durationMs(items["Beta.mp3"]) in 1800..2300)
    }

    @Test
    fun livePauseResumeAndCancelSaveOneRecording() {
        // -re feeds the inputs in real time so the playlist keeps growing like a live stream. It
        // uses 1 s segments, keeps 10 in the list and deletes older ones.
        hls = ffmpeg("-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-re", "-f", "lavfi", "-i", "sine", "-c:v", "libx264",
            "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "10",
            "-hls_flags", "delete_segments", File(dir, "index.m3u8").path)
        pumpUntil { File(dir, "index.m3u8").exists() }
        call("download", "url" to url("index.m3u8"), "mode" to "live")
        record(1)
        call("livePause")
        // The pause is reported while segment 1 is being recorded.
        assertEquals(1, awaitEvent("paused")["segment"])
        assertTrue(DownloadService.paused)
        call("liveResume")
        record(2)
        call("cancelDownload")
        assertEquals("index.mp4", awaitEvent("done")["name"])
        // Two recordings of at least 3 s each, one on either side of the pause, join into one
        // index.mp4 longer than 3.5 s.
        assertTrue(durationMs(listed()["index.mp4"]) > 3500)

        // The same stream in live_audio mode ends as index.mp3, listed as audio.
        call("download", "url" to url("index.m3u8"), "mode" to "live_audio")
        record(1)
        call("cancelDownload")
        assertEquals("index.mp3", awaitEvent("done")["name"])
        assertEquals("audio", listed()["index.mp3"]!!["kind"])
    }

    @Test
    fun cancelEndsNonLiveDownloadWithNothingSaved() {
        // slow.mp4 trickles in, so the cancel arrives after progress has started and before the
        // file is complete.
        call("download", "url" to url("slow.mp4"), "mode" to "video")
        awaitEvent("progress")
        call("cancelDownload")
        awaitEvent("canceled")
        assertTrue(listed().isEmpty())
    }

    @Test
    fun unreadableLinkFailsWithEngineMessage() {
        call("download", "url" to url("missing.mp4"), "mode" to "mp3")
        // The server's 404 for a missing file must appear in the fail message.
        assertTrue((awaitEvent("fail")["message"] as String).contains("404"))
    }
}
