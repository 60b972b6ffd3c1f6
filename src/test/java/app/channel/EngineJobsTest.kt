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
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import net.calnovia.calnovia_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal class Answer : MethodResult {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    override fun success(result: Any?) { value = result; done = true }
    override fun error(code: String, message: String?, details: Any?) { this.code = code; this.message = message; done = true }
    override fun notImplemented() = error("notImplemented", null, null)
}

internal fun waitMain(until: () -> Boolean) {
    val end = System.currentTimeMillis() + 90_000
    while (!until()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
}

internal fun startApp(): MainActivity {
    DeviceStandIns.install(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

internal fun MainActivity.call(method: String, vararg args: Pair<String, Any?>, wait: Boolean = true): Answer {
    val a = Answer()
    engine.messenger.send("calnovia/main", MethodCall(method, mapOf(*args)), a)
    if (wait) waitMain { a.done }
    return a
}

/** Makes media with ffmpeg's test sources (lavfi inputs such as "sine=d=2"). */
internal fun ffmpeg(out: File, vararg args: String): File {
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out.path).inheritIO().start()
    check(p.waitFor() == 0)
    return out
}

/** Puts a file into the media store, as a picked file would be. */
internal fun store(ctx: Context, file: File, audio: Boolean): Uri {
    val v = ContentValues().apply { put("_display_name", file.name); put("relative_path", "Download/In"); put("is_pending", 1) }
    val uri = ctx.contentResolver.insert((if (audio) MediaStore.Audio.Media.getContentUri("external_primary") else MediaStore.Video.Media.getContentUri("external_primary")), v)!!
    ctx.contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) }
    ctx.contentResolver.update(uri, ContentValues().apply { put("is_pending", 0) }, null, null)
    return uri
}

/** A 127.0.0.1 server of fixed pages; /watch?v=ID answers watch(ID), and https://www.youtube.com is sent here. */
internal class YoutubePages(private val pages: Map<String, String>, watch: (String) -> String) : Closeable {
    @Volatile var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val page = if (ex.requestURI.path == "/watch") { requests++; watch(ex.requestURI.query.substringAfter("v=").substringBefore('&')) } else pages[ex.requestURI.path]
            val body = (page ?: "").toByteArray()
            ex.sendResponseHeaders(if (page == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    init {
        System.setProperty("test.youtube.port", server.address.port.toString())
        if (System.getProperty("test.youtube.factory") == null) {
            System.setProperty("test.youtube.factory", "1")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "www.youtube.com") URL("http", "127.0.0.1", System.getProperty("test.youtube.port").toInt(), u.file).openConnection()
                    else throw IOException("no network: $u")
            } }
        }
    }
    override fun close() = server.stop(0)

    companion object {
        fun serve(watch: (String) -> String) = YoutubePages(emptyMap(), watch)
    }
}

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun initAndUpdate() {
        val a = startApp()
        val version = ProcessBuilder("yt-dlp", "--version").start().inputStream.reader().readText().trim()
        assertEquals(version, a.call("init").value)
        // This machine has no release feed: the update says so.
        val u = a.call("update")
        assertEquals("UPDATE", u.code)
        assertTrue(u.message, u.message!!.startsWith("yt-dlp update failed: "))
    }

    @Test
    fun probe() {
        val a = startApp()
        val video = store(a, ffmpeg(tmp.root.resolve("v.mp4"), "-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=2", "-pix_fmt", "yuv420p"), false)
        val r = a.call("probe", "uri" to video.toString()).value as Map<*, *>
        assertTrue(r.toString(), (r["dur"] as Long) in 1900L..2100L && r["video"] == true && r["audio"] == true)
        val audio = store(a, ffmpeg(tmp.root.resolve("a.m4a"), "-f", "lavfi", "-i", "sine=d=3"), true)
        assertEquals(false, (a.call("probe", "uri" to audio.toString()).value as Map<*, *>)["video"])
        assertEquals("PROBE", a.call("probe", "uri" to "content://media/external_primary/audio/media/999").code)
    }

    @Test
    fun chapters() {
        val a = startApp()
        fun ld(dur: String, more: String = "") = """<html><script type="application/ld+json">{"@context":"https://schema.org","@type":"VideoObject","name":"Mix",
            "description":"0:00 One\n3:00 Two\n7:30 Three","duration":"$dur","contentUrl":"http://127.0.0.1/a.mp4"$more}</script></html>"""
        fun clip(n: String, s: Int, e: Int) = """{"@type":"Clip","name":"$n","startOffset":$s,"endOffset":$e,"url":"http://127.0.0.1/v?t=$s"}"""
        fun seg(s: Double, e: Double, t: String) = mapOf("s" to s, "e" to e, "t" to t)
        val pages = mapOf("/c" to ld("PT10M", ""","hasPart":[${clip("Intro", 0, 200)},${clip("Main", 200, 600)}]"""), "/d" to ld("PT10M"), "/s" to ld("PT2M"))
        YoutubePages(pages) { """<script>var ytInitialPlayerResponse = {"videoDetails":{"title":"Yt {1}","lengthSeconds":"1200","shortDescription":""}};
            var ytInitialData = {"a":[{"chapterRenderer":{"title":{"simpleText":"Intro"},"timeRangeStartMillis":0}},
            {"b":{"chapterRenderer":{"title":{"runs":[{"text":"Part "},{"text":"Two"}]},"timeRangeStartMillis":90500}}}]};</script>""" }.use { s ->
            assertEquals(mapOf("title" to "Mix", "chapters" to listOf(seg(0.0, 200.0, "Intro"), seg(200.0, 600.0, "Main"))),
                a.call("chapters", "url" to s.url("/c")).value)
            assertEquals(listOf(seg(0.0, 180.0, "One"), seg(180.0, 450.0, "Two"), seg(450.0, 600.0, "Three")),
                (a.call("chapters", "url" to s.url("/d")).value as Map<*, *>)["chapters"])
            assertEquals(mapOf("title" to "Mix", "chapters" to emptyList<Any>()), a.call("chapters", "url" to s.url("/s")).value)
            assertEquals(mapOf("title" to "Yt {1}", "chapters" to listOf(seg(0.0, 90.5, "Intro"), seg(90.5, 1200.0, "Part Two"))),
                a.call("chapters", "url" to "https://youtu.be/abcdefghijk").value)
            assertEquals("CHAPTERS", a.call("chapters", "url" to s.url("/missing")).code)
        }
    }
}
