/*
 * Checks that the background emoji font task, when no font provider is available under
 * Robolectric, reports one failure to the loader callback and shuts down the executor it was
 * given.
 */
package app.share

import androidx.emoji2.text.EmojiCompat
import java.nio.ByteBuffer
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import provider.ProviderRequest

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskFontTest {
    @Test fun noEmojiFontProviderReportsFailureAndStopsExecutor() {
        val failures = mutableListOf<Throwable>()
        val callback = object : EmojiCompat.MetadataRepoLoaderCallback() {
            override fun onLoaded(font: ByteBuffer) = fail()
            override fun onFailed(throwable: Throwable) { failures += throwable }
        }
        // A single-thread executor, so the test can check that the task shuts it down.
        val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        // Running the task directly on the test thread makes the failure callback fire before the
        // assertions.
        BackgroundTask(ProviderRequest(RuntimeEnvironment.getApplication()), callback, executor, 0).run()
        assertEquals("EmojiCompat font provider not available on this device.", failures.single().message)
        assertTrue(executor.isShutdown)
    }
}
