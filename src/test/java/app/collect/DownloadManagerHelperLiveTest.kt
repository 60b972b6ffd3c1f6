/*
 * Checks how the helper's live-pause and cancel requests change the shared static flags of the
 * download service. A small fixture resets all flags, runs one request and reads back three result
 * flags, so each case starts from a known state.
 */
package app.collect

import net.calnovia.calnovia_app.DownloadService as S
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DownloadManagerHelperLiveTest {
    /**
     * Resets the service's static flags before the call, because they are shared across tests. It
     * returns [segmentEnded, stopped, canceled] after the call.
     */
    private fun flags(live: Boolean, paused: Boolean = false, stopped: Boolean = false, call: () -> Unit): List<Boolean> {
        S.taskId = null
        S.live = live; S.paused = paused; S.stopped = stopped; S.segmentEnded = false; S.canceled = false
        call()
        return listOf(S.segmentEnded, S.stopped, S.canceled)
    }

    @Test
    fun livePauseEndsOnlyARunningLiveSegment() {
        // Live pause ends the current segment only when the download is live, not already paused
        // and not stopped. In every other case nothing changes, and a stopped flag that was
        // already set stays true.
        assertEquals(listOf(true, false, false), flags(true) { DownloadManagerHelper.requestLivePause() })
        assertEquals(listOf(false, false, false), flags(false) { DownloadManagerHelper.requestLivePause() })
        assertEquals(listOf(false, false, false), flags(true, paused = true) { DownloadManagerHelper.requestLivePause() })
        assertEquals(listOf(false, true, false), flags(true, stopped = true) { DownloadManagerHelper.requestLivePause() })
    }

    @Test
    fun cancelStopsLiveCaptureAndCancelsTheRest() {
        // Cancel stops a live capture instead of cancelling it. A non-live download is cancelled.
        assertEquals(listOf(false, true, false), flags(true) { DownloadManagerHelper.requestCancel() })
        assertEquals(listOf(false, false, true), flags(false) { DownloadManagerHelper.requestCancel() })
    }
}
