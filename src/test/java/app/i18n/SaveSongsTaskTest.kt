/*
 * Checks the task that starts saving chosen songs from the share sheet. It covers the limits on
 * how many songs can be chosen, the service intent it builds, and that the sheet does not start a
 * second save once it is dismissing.
 */
package app.i18n

import android.content.Intent
import java.util.TreeSet
import net.calnovia.calnovia_app.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveSongsTaskTest {
    /**
     * Five songs of 60 seconds each; song n runs from 60n to 60n+60.
     */
    private val songs = List(5) { mapOf("s" to it * 60, "e" to it * 60 + 60, "t" to "Song $it") }

    /**
     * Shares a URL on port 9 so the activity has something to work with, without depending on a
     * live server.
     */
    private fun activity() = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/a")).setup().get()

    /**
     * Returns null when no service has been started since the last call.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    @Test
    fun limitsAndPlan() {
        val a = activity()
        // Nothing chosen, or four without pro: nothing starts and the sheet stays.
        SaveSongsTask(TreeSet<Int>(), true, songs, a, "u").invoke()
        SaveSongsTask(TreeSet(listOf(0, 1, 2, 3)), false, songs, a, "u").invoke()
        // An empty choice, or four songs without pro, starts no service and leaves the sheet open.
        assertNull(started())
        assertFalse(a.dismissing)
        // An index past the list throws.
        assertTrue(runCatching { SaveSongsTask(TreeSet(listOf(7)), true, songs, a, "u").invoke() }.exceptionOrNull() is IndexOutOfBoundsException)
        // Four with pro: the plan follows index order, "i" counts from 1.
        SaveSongsTask(TreeSet(listOf(4, 0, 2, 1)), true, songs, a, "u").invoke()
        val intent = started()
        assertEquals("u", intent.getStringExtra("url"))
        assertEquals("mp3", intent.getStringExtra("mode"))
        // The TreeSet orders the songs by index. "i" is the song's index plus one, not its
        // position in the plan, so Song 4 gets 5.
        assertEquals("""[{"s":0,"e":60,"t":"Song 0","i":1},{"s":60,"e":120,"t":"Song 1","i":2},{"s":120,"e":180,"t":"Song 2","i":3},{"s":240,"e":300,"t":"Song 4","i":5}]""",
            intent.getStringExtra("chapters"))
        assertTrue(a.dismissing)
        // Once dismissing, a second save starts nothing.
        SaveSongsTask(TreeSet(listOf(0)), true, songs, a, "u").invoke()
        assertNull(started())
    }
}
