/*
 * Reads the root content URI of a font provider in full on an executor and passes the bytes, or
 * the error, to a FontLoadCallback.
 */
package app.share

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/* Loads the emoji font file from a font provider's authority on the executor set under lock */
class FontSource(private val context: Context, private val authority: String) {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null

    fun load(callback: FontLoadCallback) {
        // The executor is read under lock, so it must be set before load. A null executor throws
        // here on the calling thread, before any work.
        val runOn = synchronized(lock) { executor } ?: throw IllegalStateException("no executor")
        runOn.execute {
            try {
                val uri = Uri.Builder().scheme("content").authority(authority).build()
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Font provider $authority gave no font")
                callback.onLoaded(ByteBuffer.wrap(bytes))
            } catch (t: Throwable) {
                // Any throwable reaches onFailed, including the one raised when the resolver gives
                // no stream.
                callback.onFailed(t)
            }
        }
    }
}
