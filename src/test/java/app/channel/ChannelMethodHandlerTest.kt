/*
 * Robolectric tests on SDK 35 for the general methods of MainActivity's "calnovia/main" channel.
 * They cover shared links, device info, preferences, opening a URL, the ping rate limit and
 * unknown methods. They also cover the reply that turns a key-event answer into a Boolean. Calls
 * towards Dart are recorded by method name, and every channel call here must answer before send
 * returns.
 */
package app.channel

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import app.collect.MethodCall
import bridge.KeyEventResponseHandler
import bridge.Messenger
import channel.MethodResult
import java.time.Duration
import net.calnovia.calnovia_app.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChannelMethodHandlerTest {
    private class Answer : MethodResult {
        var replies = 0
        var value: Any? = null
        /**
         * Marks a notImplemented reply apart from a null success value.
         */
        var missing = false
        override fun success(result: Any?) { replies++; value = result }
        override fun error(code: String?, message: String?, details: Any?) { replies++; value = code }
        override fun notImplemented() { replies++; missing = true }
    }

    private lateinit var controller: ActivityController<MainActivity>
    private val dartCalls = mutableListOf<String>()

    private fun launch(intent: Intent? = null): MainActivity {
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        // Replaces the messenger's Dart side after setup, so methods sent towards Dart are only
        // recorded by name.
        activity.engine.messenger.dart = Messenger.Dart { _, method, _, _ -> dartCalls.add(method) }
        return activity
    }

    private fun MainActivity.call(method: String, vararg args: Pair<String, Any?>) = Answer().also {
        engine.messenger.send("calnovia/main", MethodCall(method, hashMapOf(*args)), it)
        // Asserting right after send requires each method tested here to answer synchronously and
        // exactly once.
        assertEquals(1, it.replies)
    }

    private fun shared(text: String, type: String = "text/plain") =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun takeSharedDeliversTheLaunchLinkOnce() {
        // The launch link is handed out once; the second take finds it already cleared.
        val activity = launch(shared("https://example.org/v"))
        assertEquals("https://example.org/v", activity.call("takeShared").value)
        assertNull(activity.call("takeShared").value)
    }

    @Test
    fun newSharedTextIsAnnouncedAsSharedReady() {
        val activity = launch()
        // A new intent with shared text announces sharedReady to Dart before anything takes the
        // link.
        controller.newIntent(shared("https://example.org/a"))
        assertEquals(listOf("sharedReady"), dartCalls)
        assertEquals("https://example.org/a", activity.call("takeShared").value)
        // A share that is not text leaves nothing to take and announces nothing.
        controller.newIntent(shared("x", "image/png"))
        assertEquals(listOf("sharedReady"), dartCalls)
        assertNull(activity.call("takeShared").value)
    }

    @Test
    fun deviceInfoNamesModelSystemAndId() {
        val info = launch().call("deviceInfo").value as Map<*, *>
        assertEquals(Build.MODEL, info["name"])
        assertEquals("Android ${Build.VERSION.RELEASE}", info["os"])
        assertTrue(info["hw"] is String)
    }

    @Test
    fun prefSetStoresAndNullRemoves() {
        val activity = launch()
        activity.call("prefSet", "k" to "lang", "v" to "en")
        assertEquals("en", activity.call("prefGet", "k" to "lang").value)
        activity.call("prefSet", "k" to "lang", "v" to null)
        assertNull(activity.call("prefGet", "k" to "lang").value)
    }

    @Test
    fun openUrlStartsView() {
        val activity = launch()
        assertEquals(true, activity.call("openUrl", "url" to "https://example.org/p").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/p"), started.data)
    }

    @Test
    fun pingSoundsAtMostOncePer400Ms() {
        val activity = launch()
        val looper = shadowOf(Looper.getMainLooper())
        // One idle second comes first, so the clock, and with it the stored ping time, is above
        // zero.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(true, activity.call("ping").value)
        val first = activity.lastPingTime
        assertTrue(first > 0)
        // 300 ms later the ping still answers true but keeps the first time; at 400 ms the time
        // moves on to first + 400.
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(true, activity.call("ping").value)
        assertEquals(first, activity.lastPingTime)
        looper.idleFor(Duration.ofMillis(100))
        activity.call("ping")
        assertEquals(first + 400, activity.lastPingTime)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(launch().call("noSuchMethod").missing)
    }

    @Test
    fun replyUnpacksKeyEventVerdict() {
        var verdict: Boolean? = null
        // Nested handlers pass the verdict down to the KeyEventResponseHandler. A handled value of
        // true gives true; null, a non-Boolean "maybe" or a missing key give false.
        val handler = ChannelMethodHandler(ChannelMethodHandler(KeyEventResponseHandler { verdict = it }))
        handler.reply(JSONObject("{\"handled\":true}"))
        assertEquals(true, verdict)
        handler.reply(null)
        assertEquals(false, verdict)
        handler.reply(JSONObject("{\"handled\":true}"))
        handler.reply(JSONObject("{\"handled\":\"maybe\"}"))
        assertEquals(false, verdict)
        handler.reply(JSONObject("{}"))
        assertFalse(verdict!!)
    }
}
