/*
 * Drives ShareActivity as it opens from a shared text link and checks the sheet's views, its
 * capture buttons, the Choose songs list and the Pro limit. The activity is built from an
 * ACTION_SEND intent, and the main looper is advanced by fixed spans so the sheet's animations can
 * finish. The sheet's view tree is flattened to find texts and tap them. Each capture ends in a
 * DownloadService intent taken from the application's started-service queue, whose url, mode and
 * chapters extras are checked. Chapter lists are passed straight to BackgroundTask, and the Pro
 * state comes from the "info" string in the calnovia shared preferences.
 */
package net.calnovia.calnovia_app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.i18n.CheckView
import app.i18n.CloseIconView
import app.share.BackgroundTask
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.TreeSet
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val link = "http://127.0.0.1:9/mix"

    private fun launch(url: String = link): ShareActivity {
        // The link follows other words in EXTRA_TEXT, and the started service must receive the
        // bare link, so the activity has to pick the URL out of the text.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen: $url")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // 300 ms lets the sheet finish sliding in; the first test then expects translationY 0 and
        // dim alpha 1.
        idle(300)
        return activity
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first, with each parent before its children, so texts come out in view-tree order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: ShareActivity) = views(a.sheet).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(a: ShareActivity, text: String) =
        views(a.sheet).first { it is TextView && it.text.toString() == text }.performClick()

    private fun nextService(): Intent {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The next queued service must be DownloadService; if nothing was started, this throws.
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        return started
    }

    @Test
    fun sheetSlidesInOverDimAndDismissesOnDimOrClose() {
        // Runs once dismissing through the dim and once through the close icon.
        for (closeIcon in listOf(false, true)) {
            val a = launch()
            assertEquals(View.VISIBLE, a.sheet.visibility)
            assertEquals(0f, a.sheet.translationY, 0f)
            assertEquals(1f, a.dim.alpha, 0f)
            assertEquals(listOf("Save with CalnoVia", "MP3 (audio)", "Video", "Record live", "Record live audio", "Choose songs"), texts(a))
            val close = views(a.sheet).single { it is CloseIconView }
            (if (closeIcon) close else a.dim).performClick()
            // dismissing is set at once, but the activity only finishes after the 300 ms exit.
            assertTrue(a.dismissing)
            idle(300)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun eachCaptureOptionStartsDownloadWithItsMode() {
        // Each capture label must start the download with its own mode string, show the same toast
        // and finish the activity.
        for ((label, mode) in listOf("MP3 (audio)" to "mp3", "Video" to "video", "Record live" to "live", "Record live audio" to "live_audio")) {
            val a = launch()
            tap(a, label)
            val started = nextService()
            assertEquals(link, started.getStringExtra("url"))
            assertEquals(mode, started.getStringExtra("mode"))
            assertEquals("Download started. Check your notifications.", ShadowToast.getTextOfLatestToast())
            idle(300)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun chooseSongsAnalysesALocalShortFileThenCapturesItAsMp3() {
        val media = File.createTempFile("short", ".mp3")
        // A 3 s, 440 Hz tone saved as MP3; the exit code must be 0.
        val ff = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", media.path).start()
        assertEquals(0, ff.waitFor())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = media.readBytes()
            ex.responseHeaders.add("Content-Type", "audio/mpeg")
            // A HEAD request gets length -1 and no body, while GET gets the whole file.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/short.mp3"
            val a = launch(url)
            tap(a, "Choose songs")
            // Right after the tap, the sheet shows the analysing title, a progress bar and a
            // "Download all" button.
            assertEquals("Analyzing the track list…", a.titleView!!.text.toString())
            assertTrue(views(a.sheet).any { it is ProgressBar })
            assertTrue(texts(a).contains("Download all"))
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val end = System.currentTimeMillis() + 120_000
            // Polls for up to 120 s, sleeping in real time so background work can run and idling
            // the main looper so its results post.
            while (app.peekNextStartedService() == null && System.currentTimeMillis() < end) { Thread.sleep(100); idle(10) }
            val started = nextService()
            assertEquals(url, started.getStringExtra("url"))
            // The analysed single short track ends as a whole-link MP3 download of the same URL.
            assertEquals("mp3", started.getStringExtra("mode"))
        } finally {
            server.stop(0)
        }
    }

    /**
     * Chapter maps with the s, e and t keys that BackgroundTask reads.
     */
    private fun chapter(s: Double, e: Double, t: String) = mapOf("s" to s, "e" to e, "t" to t)
    /**
     * The durations are 59.6, 3723, 7.4 and 10 s; rounded, they show as 1:00, 1:02:03, 0:07 and
     * 0:10.
     */
    private val chapters = listOf(chapter(0.0, 59.6, "Intro"), chapter(59.6, 3782.6, "Long"), chapter(3782.6, 3790.0, "Short"), chapter(3790.0, 3800.0, "Outro"))

    private fun showList(pro: String?): ShareActivity {
        // A null argument removes "info" (not Pro); otherwise the string is stored as-is, and
        // commit writes it before launch.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("calnovia", Context.MODE_PRIVATE).edit()
        (if (pro == null) prefs.remove("info") else prefs.putString("info", pro)).commit()
        val a = launch()
        // Runs the task on the test thread with the result ("Mix", chapters), the link and a free
        // limit of 3, so the list is built at once.
        BackgroundTask(a, Pair("Mix", chapters), link, 3).run()
        return a
    }

    /**
     * The row is the title's parent, and tapping it toggles that song.
     */
    private fun row(a: ShareActivity, title: String) =
        views(a.sheet).first { it is TextView && it.text.toString() == title }.parent as ViewGroup

    @Test
    fun chooseSongsListsTimesTogglesRowsAndSavesThePlan() {
        val a = showList(null)
        assertEquals("Choose songs", a.titleView!!.text.toString())
        val t = texts(a)
        // Times: rounded seconds, hours only when present.
        assertTrue(t.containsAll(listOf("Mix", "01", "Intro", "1:00", "Long", "1:02:03", "0:07", "0:10", "Download all")))
        assertEquals("0 of 4 selected · Free: up to 3 songs", t[2])
        assertEquals("Choose songs", t.last())
        val checks = views(a.sheet).filterIsInstance<CheckView>()
        checks.forEach { shadowOf(it).clearWasInvalidated() }
        // Intro and Outro are switched on; Short is switched on and then off again. The checks in
        // list order are Intro, Long, Short, Outro, so states are [T, F, F, T], while Short is
        // still redrawn and Long is not.
        for (title in listOf("Intro", "Outro", "Short", "Short")) row(a, title).performClick()
        assertEquals(listOf(true, false, false, true), checks.map { it.checked })
        // A toggled check redraws.
        assertEquals(listOf(true, false, true, true), checks.map { shadowOf(it).wasInvalidated() })
        assertEquals("2 of 4 selected · Free: up to 3 songs", texts(a)[2])
        tap(a, "Save 2 songs")
        val started = nextService()
        assertEquals("mp3", started.getStringExtra("mode"))
        assertEquals(link, started.getStringExtra("url"))
        // Only the chosen songs, in list order, with their 1-based index i; whole-second times are
        // written as integers (0, 3790).
        assertEquals("""[{"s":0,"e":59.6,"t":"Intro","i":1},{"s":3790,"e":3800,"t":"Outro","i":4}]""",
            JSONArray(started.getStringExtra("chapters")).toString())
        assertEquals("Saving 2 songs. Check your notifications.", ShadowToast.getTextOfLatestToast())
        idle(300)
        assertTrue(a.isFinishing)
    }

    @Test
    fun fewerThanTwoSongsCapturesTheWholeLinkAsMp3() {
        val a = launch()
        // Both a single chapter and a null result skip the list and start a whole-link MP3
        // download.
        BackgroundTask(a, Pair("One", listOf(chapter(0.0, 10.0, "Only"))), link, 3).run()
        assertEquals("mp3", nextService().getStringExtra("mode"))
        val b = launch()
        BackgroundTask(b, null, link, 3).run()
        assertEquals("mp3", nextService().getStringExtra("mode"))
    }

    @Test
    fun proPreferenceLiftsTheThreeSongLimit() {
        val past = System.currentTimeMillis() - 1000
        // Only "pro":true with a lifetime plan or a pro_until an hour ahead counts as Pro. An
        // expired pro_until, "pro":false, a missing value or unparsable text do not.
        for ((info, pro) in listOf(null to false, "{\"pro\":true,\"plan\":\"lifetime\"}" to true,
                "{\"pro\":true,\"pro_until\":$past}" to false, "{\"pro\":false,\"plan\":\"lifetime\"}" to false,
                "{\"pro\":true,\"pro_until\":${past + 3_600_000}}" to true, "not json" to false)) {
            val a = showList(info)
            for (title in listOf("Intro", "Long", "Short", "Outro")) row(a, title).performClick()
            // The last text view is the save button. With all four songs chosen against a limit of
            // 3, it is enabled only for Pro.
            val button = views(a.sheet).filterIsInstance<TextView>().last()
            assertEquals(info, pro, button.isEnabled)
            button.performClick()
            // Clicking a disabled button must start no service.
            assertEquals(info, pro, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService != null)
        }
    }

    @Test
    fun updateSheetButtonsStates() {
        val a = launch()
        val line = TextView(a)
        // The button is passed in an ObjectRef holder, so the test reads it back through element.
        val button = Ref.ObjectRef<TextView>().apply { element = TextView(a) }
        val items = List(5) { it }
        // With 5 items and limit 3: 0 chosen gives "Choose songs"; 3 free gives "Save 3 songs"; 4
        // free gives the limit label; 4 with Pro gives "Save 4 songs".
        for ((chosen, pro, label) in listOf(Triple(0, false, "Choose songs"), Triple(3, false, "Save 3 songs"),
                Triple(4, false, "Up to 3 songs (Pro: unlimited)"), Triple(4, true, "Save 4 songs"), Triple(0, true, "Choose songs"))) {
            ShareActivity.updateSheetButtons(pro, TreeSet((0 until chosen).toList()), line, items, a, button)
            assertEquals(label, button.element.text.toString())
            // Only labels that start with "Save" leave the button enabled.
            assertEquals(label, label.startsWith("Save"), button.element.isEnabled)
            // Pro drops the "Free: up to 3 songs" suffix from the count line.
            assertEquals(if (pro) "$chosen of 5 selected" else "$chosen of 5 selected · Free: up to 3 songs", line.text.toString())
        }
        // Updating the buttons must not start the sheet's dismissal.
        assertFalse(a.dismissing)
    }
}
