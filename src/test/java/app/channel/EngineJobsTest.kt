/*
 * Helpers and tests for channel jobs that run real tools. yt-dlp serves init and update, ffmpeg
 * builds media for probe, and a local HTTP server answers pages for chapters. call here sends,
 * then pumps the main looper until Answer is done, so replies made on other threads reach the
 * test. The helpers are internal, so other tests in the package can use them.
 */
package app.channel

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.collect.MethodCall
import channel.MethodResult
import com.sun.net.httpserver.HttpServer
import device.DeviceStandIns
import java.io.File
import java.io.IOException
import java.net.*
import net.calnovia.calnovia_app.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

internal class Answer : MethodResult {
    /**
     * Volatile because the reply may be set off the test thread while waitMain polls it.
     */
    @Volatile var done = false
    var value: Any? = null; var code: String? = null; var message: String? = null
    override fun success(result: Any?) { value = result; done = true }
    override fun error(code: String, message: String?, details: Any?) { this.code = code; this.message = message; done = true }
    /**
     * notImplemented is recorded as the error code "NI", so every outcome ends with done set.
     */
    override fun notImplemented() = error("NI", null, null)
}

internal fun waitMain(until: () -> Boolean) {
    // Fails with "timed out" after 90 seconds; each round runs due main-looper work, then sleeps 5
    // ms.
    val end = System.currentTimeMillis() + 90_000
    while (!until()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
}

/**
 * One chapter entry in seconds: s is the start, e the end, t the title.
 */
internal fun seg(s: Double, e: Double, t: String) = mapOf("s" to s, "e" to e, "t" to t)

internal fun startApp(): MainActivity {
    DeviceStandIns.install(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

internal fun MainActivity.call(method: String, vararg args: Pair<String, Any?>) = Answer().also { a ->
    engine.messenger.send("calnovia/main", MethodCall(method, mapOf(*args)), a)
    waitMain { a.done }
}

/** Media made with ffmpeg's test sources, put into the media store as a picked file. */
internal fun media(ctx: Context, out: File, vararg lavfi: String): Uri {
    // Each source becomes its own lavfi input, and the output format follows out's extension; a
    // nonzero ffmpeg exit fails the check.
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + lavfi.flatMap { listOf("-f", "lavfi", "-i", it) } +
        listOf("-pix_fmt", "yuv420p", "-preset", "ultrafast", out.path)).inheritIO().start()
    check(p.waitFor() == 0)
    // One source goes to the audio collection, several to the video collection. The row stays
    // pending until its bytes are copied, then it is published.
    val uri = ctx.contentResolver.insert(if (lavfi.size == 1) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put("_display_name", out.name); put("relative_path", "Download/In"); put("is_pending", 1) })!!
    ctx.contentResolver.openOutputStream(uri)!!.use { out.inputStream().copyTo(it) }
    ctx.contentResolver.update(uri, ContentValues().apply { put("is_pending", 0) }, null, null)
    return uri
}

/** 127.0.0.1 pages ("BASE" becomes the server's address); https://www.youtube.com/watch?v=ID is sent here and answers watch(ID). */
internal class YoutubePages(private val pages: Map<String, String>, watch: (String) -> String) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port. /watch is answered by watch with the v query value
     * up to the next &. Any other path comes from pages, and an unknown one gets 404.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val page = if (ex.requestURI.path != "/watch") pages[ex.requestURI.path] else watch(ex.requestURI.query.substringAfter("v=").substringBefore('&'))
            val body = (page ?: "").replace("BASE", url("")).toByteArray()
            // A length of -1 tells HttpServer there is no body, as for a missing page.
            ex.sendResponseHeaders(if (page == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    init {
        // A URL stream handler factory can be set only once per JVM, so the previous value of
        // test.youtube.factory decides whether to install it. Later servers only update the port,
        // which the handler reads at each connection. Only https requests to the YouTube host are
        // sent here, keeping path and query; other https hosts fail with IOException and other
        // protocols keep their defaults.
        System.setProperty("test.youtube.port", server.address.port.toString())
        if (System.setProperty("test.youtube.factory", "1") == null) URL.setURLStreamHandlerFactory { if (it != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL) = if (u.host != "www.youtube.com") throw IOException("no network: $u")
                else URL("http", "127.0.0.1", System.getProperty("test.youtube.port").toInt(), u.file).openConnection()
        } }
    }
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun initAndUpdate() {
        val a = startApp()
        // init must report the same version the installed yt-dlp prints.
        assertEquals(ProcessBuilder("yt-dlp", "--version").start().inputStream.reader().readText().trim(), a.call("init").value)
        // This machine has no release feed: the update says so.
        val u = a.call("update")
        assertEquals("UPDATE", u.code)
        assertTrue(u.message, u.message!!.startsWith("yt-dlp update failed: "))
    }

    @Test
    fun probe() {
        val a = startApp()
        val video = media(a, tmp.root.resolve("v.mp4"), "testsrc=d=2:s=160x120:r=10", "sine=d=2")
        // Two sources make a video with a sound track; the unknown id 999 gives the PROBE error.
        assertEquals(mapOf("dur" to 2000L, "video" to true, "audio" to true), a.call("probe", "uri" to video.toString()).value)
        assertEquals("PROBE", a.call("probe", "uri" to "content://media/external_primary/video/media/999").code)
    }

    @Test
    fun chapters() {
        val a = startApp()
        fun ld(dur: String, more: String = "") = """<script type="application/ld+json">{"@context":"https://schema.org","@type":"VideoObject","name":"Mix",
            "description":"0:00 One\n3:00 Two\n7:30 Three","duration":"$dur","contentUrl":"BASE/a.mp4"$more}</script>"""
        fun clip(n: String, s: Int, e: Int) = """{"@type":"Clip","name":"$n","startOffset":$s,"endOffset":$e,"url":"BASE/c?t=$s"}"""
        // /c lists two Clip parts. /d has none, so its description times 0:00, 3:00 and 7:30
        // become 0, 180 and 450 s, the last ending at PT10M, which is 600 s. /s lasts only PT2M.
        val pages = mapOf("/c" to ld("PT10M", ""","hasPart":[${clip("Intro", 0, 200)},${clip("Main", 200, 600)}]"""), "/d" to ld("PT10M"), "/s" to ld("PT2M"), "/a.mp4" to "x")
        // The watch page gives chapters at 0 and 90500 ms, which become 0.0 and 90.5 s. "Part Two"
        // is joined from its runs, and the last chapter ends at lengthSeconds 1200.
        YoutubePages(pages) { """var ytInitialPlayerResponse = {"videoDetails":{"title":"Yt {1}","lengthSeconds":"1200","shortDescription":""}};
            var ytInitialData = {"a":[{"chapterRenderer":{"title":{"simpleText":"Intro"},"timeRangeStartMillis":0}},
            {"b":{"chapterRenderer":{"title":{"runs":[{"text":"Part "},{"text":"Two"}]},"timeRangeStartMillis":90500}}}]};""" }.use { s ->
            fun ch(u: String) = a.call("chapters", "url" to if (u[0] == '/') s.url(u) else u)
            assertEquals(mapOf("title" to "Mix", "chapters" to listOf(seg(0.0, 200.0, "Intro"), seg(200.0, 600.0, "Main"))), ch("/c").value)
            // No chapters: the description's timestamps; short media: one song (no list).
            assertEquals(listOf(seg(0.0, 180.0, "One"), seg(180.0, 450.0, "Two"), seg(450.0, 600.0, "Three")), (ch("/d").value as Map<*, *>)["chapters"])
            assertEquals(mapOf("title" to "Mix", "chapters" to emptyList<Any>()), ch("/s").value)
            // Every other https host fails, so this short link answers only if it is requested
            // from the YouTube host.
            assertEquals(mapOf("title" to "Yt {1}", "chapters" to listOf(seg(0.0, 90.5, "Intro"), seg(90.5, 1200.0, "Part Two"))),
                ch("https://youtu.be/abcdefghijk").value)
            // /missing returns 404, which is answered as the CHAPTERS error.
            assertEquals("CHAPTERS", ch("/missing").code)
        }
    }
}
