package app.share

import androidx.emoji2.text.EmojiCompat
import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor

/* Passes the font load's outcome on to the caller's callback, then shuts the loading executor down */
class FontLoadCallback(private val callback: EmojiCompat.MetadataRepoLoaderCallback, private val executor: ThreadPoolExecutor) {
    fun onLoaded(font: ByteBuffer) {
        try {
            callback.onLoaded(font)
        } finally {
            executor.shutdown()
        }
    }

    fun onFailed(throwable: Throwable) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
