/*
 * Robolectric tests for the file methods of MainActivity's "calnovia/main" channel: listing saved
 * media, deleting, opening and sharing, picking a document, and previewing a time range. Each test
 * installs DeviceStandIns on the application and builds a fresh activity. It adds media through
 * save, which runs ffmpeg to make real audio or video and writes it to the media store as a
 * pending row that is then published. Picks and previews answer later, so those tests feed
 * activity results or advance the paused main looper before reading their Answer.
 */
package app.channel

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.collect.MethodCall
import channel.MethodResult
import device.DeviceStandIns
import java.io.File
import java.time.Duration
import net.calnovia.calnovia_app.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Saved files, picking and preview through the main channel, on the device stand-ins' media store. */
@RunWith(RobolectricTestRunner::class)
class ChannelMethodHandlerFilesTest {
    /**
     * Counts every reply, so a test can prove a call was answered exactly once. An error keeps
     * only its code as the value, so error replies are compared as strings such as "DELETE".
     */
    private class Answer : MethodResult {
        var replies = 0
        var value: Any? = null
        override fun success(result: Any?) { replies++; value = result }
        override fun error(code: String?, message: String?, details: Any?) { replies++; value = code }
        override fun notImplemented() { replies++; value = "notImplemented" }
    }

    private lateinit var activity: MainActivity
    /**
     * Both collections sit on the external_primary volume; save compares against audio to choose
     * between Music/ and Movies/.
     */
    private val audio = MediaStore.Audio.Media.getContentUri("external_primary")
    private val video = MediaStore.Video.Media.getContentUri("external_primary")

    @Before
    fun start() {
        // Installed before the activity is built, so MainActivity is created on top of it.
        DeviceStandIns.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sends and returns at once. A synchronous method has already replied by then, while pickFile
     * and preview reply only after an activity result or looper time.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = Answer().also {
        activity.engine.messenger.send("calnovia/main", MethodCall(method, hashMapOf(*args)), it)
    }

    /** Saves a file as ToolService does (pending, written, published); lavfi null gives a non-media file. */
    private fun save(collection: Uri, name: String, mime: String, date: Long, lavfi: String?, dir: String = "CalnoVia"): Uri {
        // ffmpeg picks the output container from the file extension, so audio becomes MP3 and
        // anything else MP4, whatever display name the row gets.
        val tmp = File.createTempFile("media", "." + (if (mime.startsWith("audio")) "mp3" else "mp4"))
        // Plain text bytes give a row no decoder can read; it is used for the failing preview and
        // for picks where only the name and type matter.
        if (lavfi == null) tmp.writeText("not media")
        else ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", lavfi) +
            (if (mime.startsWith("video")) listOf("-pix_fmt", "yuv420p") else listOf()) + tmp.path).start().waitFor()
        // is_pending 1 keeps the row unpublished while its bytes are written; the later update to
        // 0 publishes it.
        val values = ContentValues().apply {
            put("_display_name", name); put("mime_type", mime); put("date_added", date)
            // The dir argument lets a test place a file outside the CalnoVia folder.
            put("relative_path", (if (collection == audio) "Music/" else "Movies/") + dir); put("is_pending", 1)
        }
        val item = activity.contentResolver.insert(collection, values)!!
        activity.contentResolver.openOutputStream(item)!!.use { out -> tmp.inputStream().use { it.copyTo(out) } }
        activity.contentResolver.update(item, ContentValues().apply { put("is_pending", 0) }, null, null)
        tmp.delete()
        return item
    }

    /**
     * A two-second sine, so a preview end past 2000 ms runs into the end of the file.
     */
    private val tone = "sine=duration=2"
    /**
     * Advances the paused main looper by ms and runs what falls due; 0 runs only what is already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun listGivesSavedAudioAndVideoNewestFirst() {
        // Dates 100, 300 and 200 order the three CalnoVia files as v.mp4, b.m4a, a.mp3. other.mp3
        // has the newest date but lives in Music/Other and must not be listed.
        val a = save(audio, "a.mp3", "audio/mpeg", 100, tone)
        save(video, "v.mp4", "video/mp4", 300, "testsrc=duration=2:size=64x48")
        save(audio, "b.m4a", "audio/mp4", 200, tone)
        save(audio, "other.mp3", "audio/mpeg", 400, tone, dir = "Other")
        val list = call("list").value as List<*>
        assertEquals(listOf("v.mp4", "b.m4a", "a.mp3"), list.map { (it as Map<*, *>)["name"] })
        // Index 2 is the oldest entry, a.mp3; its size is read back from the store rather than
        // predicted.
        val first = list[2] as Map<*, *>
        val size = activity.contentResolver.openInputStream(a)!!.use { it.readBytes().size.toLong() }
        assertEquals(mapOf("name" to "a.mp3", "size" to size, "date" to 100L, "uri" to a.toString(),
            "mime" to "audio/mpeg", "kind" to "audio"), first)
        assertEquals("video", (list[0] as Map<*, *>)["kind"])
    }

    @Test
    fun deleteFileTellsWhetherARowWent() {
        // The second delete finds no row and answers false; a non-numeric id and a missing uri
        // both answer the DELETE error code.
        val a = save(audio, "a.mp3", "audio/mpeg", 100, tone)
        assertEquals(true, call("deleteFile", "uri" to a.toString()).value)
        assertEquals(false, call("deleteFile", "uri" to a.toString()).value)
        assertEquals("DELETE", call("deleteFile", "uri" to "$audio/x").value)
        assertEquals("DELETE", call("deleteFile").value)
    }

    @Test
    fun openFileAndShareFileStartTheirIntents() {
        val a = "$audio/7"
        assertEquals(true, call("openFile", "uri" to a, "mime" to "audio/mpeg").value)
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(a), started.data)
        assertEquals("audio/mpeg", started.type)
        call("openFile", "uri" to a)
        assertEquals("*/*", shadowOf(activity).nextStartedActivity.type)
        assertEquals(true, call("shareFile", "uri" to a, "mime" to "audio/mpeg").value)
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mpeg", send.type)
        assertEquals(Uri.parse(a), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun pickFileAnswersWithThePickedFile() {
        // A Boolean true limits the picker to video; the string "true" does not, so the second
        // picker offers audio and video. Starting the second pick answers the first with null.
        val clip = save(video, "clip", "video/mp4", 100, "testsrc=duration=2:size=64x48")
        val first = call("pickFile", "video" to true)
        var started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        assertArrayEquals(arrayOf("video/*"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A new pick answers the waiting one with null.
        val second = call("pickFile", "video" to "true")
        assertEquals(1, first.replies)
        assertNull(first.value)
        started = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf("audio/*", "video/*"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(clip))
        val size = activity.contentResolver.openInputStream(clip)!!.use { it.readBytes().size.toLong() }
        // The name "clip" gains ".mp4" from the row's video/mp4 type.
        assertEquals(mapOf("uri" to clip.toString(), "name" to "clip.mp4", "size" to size, "mime" to "video/mp4",
            "kind" to "video"), second.value)
        val cancelled = call("pickFile")
        // A cancelled pick still answers, once, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.replies)
        assertNull(cancelled.value)
    }

    @Test
    fun pickedNamesGetAnExtensionFromTheMimeAndAKind() {
        // A bare name gains an extension from its type, while x.y.mkv keeps its own. video/webm is
        // expected back as film.mp4.
        fun pick(name: String, mime: String): Map<*, *> {
            val item = save(if (mime.startsWith("audio")) audio else video, name, mime, 1, null)
            val answer = call("pickFile")
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(item))
            return answer.value as Map<*, *>
        }
        assertEquals(listOf("song.mp3", "audio"), pick("song", "audio/mpeg").let { listOf(it["name"], it["kind"]) })
        assertEquals(listOf("voice.m4a", "audio"), pick("voice", "audio/mp4").let { listOf(it["name"], it["kind"]) })
        assertEquals(listOf("film.mp4", "video"), pick("film", "video/webm").let { listOf(it["name"], it["kind"]) })
        assertEquals(listOf("x.y.mkv", "video"), pick("x.y.mkv", "video/x-matroska").let { listOf(it["name"], it["kind"]) })
    }

    @Test
    fun mimeTypeForKnowsTheSavedFormats() {
        // Matching ignores case, and "mp3" with no dot has no extension, so it gets the generic
        // type.
        assertEquals("audio/mpeg", MainActivity.mimeTypeFor("A.MP3"))
        assertEquals("audio/mp4", MainActivity.mimeTypeFor("a.m4a"))
        assertEquals("video/mp4", MainActivity.mimeTypeFor("a.mp4"))
        assertEquals("video/webm", MainActivity.mimeTypeFor("a.webm"))
        assertEquals("video/x-matroska", MainActivity.mimeTypeFor("a.mkv"))
        assertEquals("application/octet-stream", MainActivity.mimeTypeFor("mp3"))
    }

    @Test
    fun previewPlaysFromStartToEndThenAnswers() {
        // For 500 to 1500 ms, the player sits at 500 after the first idle. After 999 ms it is at
        // 1499 with no reply. The next millisecond answers true and clears mediaPlayer.
        val a = save(audio, "a.mp3", "audio/mpeg", 100, tone)
        val preview = call("preview", "uri" to a.toString(), "start" to 500, "end" to 1500)
        idle()
        val player = activity.mediaPlayer!!
        assertEquals(500, player.currentPosition)
        idle(999)
        assertEquals(0, preview.replies)
        assertEquals(1499, player.currentPosition)
        idle(1)
        assertEquals(true, preview.value)
        assertNull(activity.mediaPlayer)
        // An end past the file's real length (about 2 s) ends with the playback.
        val long = call("preview", "uri" to a.toString(), "start" to 1000, "end" to 60000)
        // Starting at 1000 on a two-second file, playback runs out near 2000, well inside 1100 ms.
        idle(1100)
        assertEquals(1, long.replies)
        // previewStop stops at once, and answers the preview too.
        val stopped = call("preview", "uri" to a.toString(), "start" to 0, "end" to 1500)
        idle()
        assertEquals(true, call("previewStop").value)
        assertEquals(true, stopped.value)
        assertNull(activity.mediaPlayer)
        // A file that can't play is stopped and answered.
        val bad = save(audio, "bad.mp3", "audio/mpeg", 100, null)
        // The unreadable file answers true without any looper time.
        assertEquals(true, call("preview", "uri" to bad.toString()).value)
    }

    @Test
    fun previewStopsNoSoonerThanHalfASecond() {
        // Both a 200 ms range (1000 to 1200) and an end before the start get no reply at 499 ms
        // and exactly one at 500.
        val a = save(audio, "a.mp3", "audio/mpeg", 100, tone)
        for (end in listOf(1200, 0)) {
            val preview = call("preview", "uri" to a.toString(), "start" to 1000, "end" to end)
            idle(499)
            assertEquals(0, preview.replies)
            idle(1)
            assertEquals(1, preview.replies)
        }
    }
}
