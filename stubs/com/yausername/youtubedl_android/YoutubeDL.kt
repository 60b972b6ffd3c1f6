// Stand-in for youtubedl-android's YoutubeDL (not served here; its bundled python/yt-dlp runs only
// on a phone). It hands on to Debian's /usr/bin/yt-dlp, with /usr/bin/ffmpeg as its ffmpeg.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

object YoutubeDL {
    const val YT_DLP = "/usr/bin/yt-dlp"
    const val FFMPEG = "/usr/bin/ffmpeg"
    private val processes = ConcurrentHashMap<String, Process>()
    private val destroyed = ConcurrentHashMap.newKeySet<String>()
    private val progressPattern = Regex("""^\[download]\s+(\d+(?:\.\d+)?)%.*?(?:ETA\s+(?:(\d+):)?(\d+):(\d+))?\s*$""")

    sealed class UpdateChannel {
        object STABLE : UpdateChannel()
    }

    class CanceledException : Exception("Process was destroyed")

    fun getInstance(): YoutubeDL = this

    @Throws(YoutubeDLException::class)
    fun init(context: Context) {
        // Only checks that the machine's yt-dlp can be run, unlike the library's init, which
        // unpacks its bundled Python and yt-dlp into the app's files and sets them up.
        if (!File(YT_DLP).canExecute()) throw YoutubeDLException("$YT_DLP is not installed")
    }

    @Throws(YoutubeDLException::class, InterruptedException::class)
    fun version(context: Context?): String? {
        val r = run(listOf("--version"))
        if (r.exitCode != 0) throw YoutubeDLException(r.err.trim())
        return r.out.trim().ifEmpty { null }
    }

    /** Runs yt-dlp's own update; on this machine it fails (no release feed), and says why. */
    @Throws(YoutubeDLException::class, InterruptedException::class)
    fun updateYoutubeDL(context: Context, channel: UpdateChannel) {
        val r = run(listOf("-U"))
        if (r.exitCode != 0) throw YoutubeDLException("yt-dlp update failed: " + (r.err + r.out).trim())
    }

    fun destroyProcessById(id: String): Boolean {
        val p = processes[id] ?: return false
        destroyed.add(id)
        p.toHandle().descendants().forEach { it.destroy() }
        p.destroy()
        return true
    }

    @JvmOverloads
    @Throws(YoutubeDLException::class, InterruptedException::class, CanceledException::class)
    fun execute(request: YoutubeDLRequest, processId: String? = null,
                callback: ((Float, Long, String) -> Unit)? = null): YoutubeDLResponse {
        val args = ArrayList(request.buildCommand())
        if ("--ffmpeg-location" !in args) args.addAll(0, listOf("--ffmpeg-location", FFMPEG))
        if (callback != null && "--newline" !in args) args.add(0, "--newline")
        val r = run(args, processId, callback)
        if (processId != null && destroyed.remove(processId)) throw CanceledException()
        if (r.exitCode != 0) throw YoutubeDLException(r.err.trim().ifEmpty { "yt-dlp exited with ${r.exitCode}" })
        return r
    }

    private fun run(args: List<String>, processId: String? = null,
                    callback: ((Float, Long, String) -> Unit)? = null): YoutubeDLResponse {
        val p = try {
            ProcessBuilder(listOf(YT_DLP) + args).start()
        } catch (e: Exception) {
            throw YoutubeDLException("Cannot run $YT_DLP: ${e.message}", e)
        }
        if (processId != null) {
            if (processes.putIfAbsent(processId, p) != null) {
                p.destroy()
                throw YoutubeDLException("Process ID already exists")
            }
        }
        try {
            p.outputStream.close()
            val err = StringBuilder()
            val errReader = Thread { err.append(readAll(p.errorStream, null)) }
            errReader.start()
            val out = readAll(p.inputStream, callback)
            errReader.join()
            return YoutubeDLResponse(p.waitFor(), out, err.toString())
        } finally {
            if (processId != null) processes.remove(processId)
        }
    }

    /** Reads a stream to its end; each line (ended by \n or \r) goes to the callback with its progress. */
    private fun readAll(input: InputStream, callback: ((Float, Long, String) -> Unit)?): String {
        val all = StringBuilder()
        val line = StringBuilder()
        var progress = 0f
        var eta = -1L
        val reader = input.bufferedReader()
        fun flush() {
            if (callback != null && line.isNotEmpty()) {
                val s = line.toString()
                progressPattern.find(s)?.let { m ->
                    progress = m.groupValues[1].toFloat()
                    eta = if (m.groupValues[4].isEmpty()) -1L else
                        (m.groupValues[2].toLongOrNull() ?: 0L) * 3600 + m.groupValues[3].toLong() * 60 + m.groupValues[4].toLong()
                }
                callback(progress, eta, s)
            }
            line.setLength(0)
        }
        while (true) {
            // A destroyed process closes its pipes: that ends the output too.
            val c = try { reader.read() } catch (e: java.io.IOException) { -1 }
            if (c < 0) break
            all.append(c.toChar())
            if (c == '\n'.code || c == '\r'.code) flush() else line.append(c.toChar())
        }
        flush()
        return all.toString()
    }
}
