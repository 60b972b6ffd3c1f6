/*
 * Runs one of two jobs off the main thread, chosen by kind. Kind 0 reads the duration and
 * audio/video flags of a media uri, and any other value fetches a song list for a url. Results and
 * errors are posted to the main handler, so the callback is only used on that thread.
 */
package app.i18n

import android.media.MediaMetadataRetriever
import android.net.Uri
import app.collect.MethodCall
import channel.MethodResult
import app.windowcompat.SongListFetcher
import net.calnovia.calnovia_app.MainActivity
import app.share.BackgroundTask

class MetadataTask(private val activity: MainActivity, private val params: MethodCall, private val callback: MethodResult, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(activity, Uri.parse(params.argument<String>("uri")))
                    // A missing or non-numeric duration becomes 0 rather than causing a failure.
                    val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
                    val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
            
                    activity.mainHandler.post(MediaInfoReporter(callback, durationMs, hasVideo, hasAudio))
                    
                } catch (ex: Exception) {
                    activity.mainHandler.post(ErrorReporter(callback, ex, 3))
                } finally {
                    // The retriever is released on every path. An error from release itself is
                    // swallowed so it cannot replace the result already posted.
                    try { retriever.release() } catch (e: Exception) {}
                }
            }
            else -> {
                try {
                    // A null url argument is passed on as an empty string.
                    val songList = SongListFetcher.fetchSongList(activity, params.argument("url") ?: "")
                    activity.mainHandler.post(BackgroundTask(callback, songList.first, songList.second, 2))
                } catch (ex: Exception) {
                    activity.mainHandler.post(ErrorReporter(callback, ex, 4))
                }
            }
        }
    }
}
