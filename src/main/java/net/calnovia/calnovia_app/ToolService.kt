/*
 * Runs one media-editing job per start request in a foreground service. The input content URI is
 * copied into a fresh cache folder, and an ffmpeg command line is built for the requested
 * operation: audio extraction, trim, compress or format conversion. The bundled ffmpeg binary then
 * runs as a child process, and the result is published to shared media storage. onStartCommand
 * promotes the service to the foreground, then starts a worker thread that runs handleJob and then
 * finishService. Progress parsed from ffmpeg's -progress output updates notification 2, start,
 * done and fail events reach an optional static callback on the main thread, and cancellation
 * works through the static canceled flag and process handle.
 */
package net.calnovia.calnovia_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import app.i18n.LocaleStrings
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlin.math.max

class ToolService : Service() {

    /**
     * Bound to the main looper so callback events are delivered on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Last percentage shown; -1 means none yet, so the first computed value, even 0, triggers a
     * notification update.
     */
    var progress = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LocaleStrings.initPrefs(this)
        // A cancel request sets the flag and kills any running ffmpeg process. The worker then
        // throws after waitFor, so the failure notice reads as canceled.
        if (intent?.action == ACTION_CANCEL) {
            canceled = true
            try { process?.destroy() } catch (e: Exception) {}
            if (!running) stopSelf()
            return START_NOT_STICKY
        }
        // Channels exist only from API 26 on, and each is created only when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL_TOOL) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_TOOL, LocaleStrings.translate("도구 작업 중", "Tools"), NotificationManager.IMPORTANCE_DEFAULT))
            if (nm.getNotificationChannel(CHANNEL_DONE) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_DONE, LocaleStrings.translate("받기 완료", "Download finished"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Id 2 is the same id runFfmpeg uses for progress, so those updates replace this
        // placeholder notification.
        val notif = buildNotification("CalnoVia", LocaleStrings.translate("작업 준비 중…", "Preparing…"), 0, true, CHANNEL_TOOL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(2, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(2, notif)

        // Without an intent there is no job, so the service drops its foreground notification and
        // stops.
        if (intent == null) { finishService(); return START_NOT_STICKY }
        // Copying and ffmpeg block, so they run off the main thread. Any exception becomes a fail
        // notification, with a localized "Canceled" text when the flag is set, and finishService
        // runs in every case.
        Thread {
            try {
                handleJob(intent)
            } catch (e: Exception) {
                val m: String = when {
                    canceled -> LocaleStrings.translate("받기를 취소했습니다", "Canceled")
                    else -> e.message ?: LocaleStrings.translate("작업 중 오류", "Failed")
                }
                notifyFailed(m)
            }
            finishService()
        }.start()
        return START_NOT_STICKY
    }

    fun notifyDone(name: String, audio: Boolean) {
        val txt = LocaleStrings.translate("완료 · 받은 파일 목록에 저장했습니다", "Done · Saved to Downloads")
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id falls in 3000–3999 from the current millisecond (e.g. a time ending in 437 gives
        // 3437), so consecutive done notices usually stay separate.
        try { nm.notify(3000 + (System.currentTimeMillis() % 1000).toInt(),
            buildNotification(name, txt, 100, false, CHANNEL_DONE)) } catch (e: Exception) {}
        sendEvent(mapOf("event" to "done", "name" to name, "audio" to audio))
    }

    fun notifyFailed(m: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id means a newer failure notice replaces the previous one.
        try { nm.notify(3999, buildNotification("CalnoVia", m, 0, false, CHANNEL_DONE)) } catch (e: Exception) {}
        sendEvent(mapOf("event" to "fail", "message" to m))
    }

    /**
     * durationMs is the expected output length in milliseconds and is used only to turn ffmpeg
     * progress into a percentage; title and base label the progress notification.
     */
    fun runFfmpeg(args: ArrayList<String>, durationMs: Long, title: String, base: String) {
        val ffmpeg = File(applicationInfo.nativeLibraryDir, "libffmpeg.so")
        val packages = File(File(noBackupFilesDir, "youtubedl-android"), "packages")
        val cmd = ArrayList<String>()
        // -progress pipe:1 writes key=value progress lines to stdout, and -nostdin stops ffmpeg
        // from waiting on input.
        cmd.addAll(listOf(ffmpeg.absolutePath, "-hide_banner", "-nostdin", "-y", "-progress", "pipe:1", "-nostats"))
        cmd.addAll(args)
        Log.i("CalnoVia", "[CalnoVia] 도구: " + cmd.drop(1).joinToString(" "))
        // Merging stderr into stdout lets the single reader below drain both streams and keep
        // every line for the failure log.
        val builder = ProcessBuilder(cmd).redirectErrorStream(true)
        val env = builder.environment()
        // Points the dynamic loader at the shared libraries under the youtubedl-android packages
        // folder.
        env["LD_LIBRARY_PATH"] = File(packages, "python/usr/lib").absolutePath + ":" +
            File(packages, "ffmpeg/usr/lib").absolutePath
        env["TMPDIR"] = cacheDir.absolutePath
        env["HOME"] = cacheDir.absolutePath
        val p = builder.start()
        process = p
        // Covers a cancel that arrived between process start and publishing the handle.
        if (canceled) p.destroy()

        val lines = ArrayDeque<String>()
        p.inputStream.bufferedReader().forEachLine { line ->
            lines.addLast(line)
            // -progress 출력의 처리 시간으로 진행률 갱신
            if (durationMs > 0 && line.startsWith("out_time_ms=")) {
                val us = line.substringAfter('=').toLongOrNull() ?: return@forEachLine
                // out_time_ms is in microseconds. For example, 15,000,000 µs into a 60,000 ms job
                // gives 15000*100/60000 = 25%.
                val pct = (us / 1000 * 100 / durationMs).toInt().coerceIn(0, 100)
                // Posting only on a change keeps notification updates to at most about one per
                // percent.
                if (pct != progress) {
                    progress = pct
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    try { nm.notify(2, buildNotification(title, base, pct, true, CHANNEL_TOOL)) } catch (e: Exception) {}
                }
            }
        }
        val code = p.waitFor()
        process = null
        // This is checked before the exit code so a killed process reports cancellation, not an
        // ffmpeg error.
        if (canceled) throw Exception("canceled")
        if (code != 0) {
            Log.i("CalnoVia", "[CalnoVia] 도구 실패($code): " + lines.joinToString(" | "))
            // The last non-blank output line, cut to 100 characters, becomes the user-facing
            // message; with no output it falls back to "ffmpeg <code>".
            val last = lines.lastOrNull { !it.isBlank() }
            throw Exception(last?.take(100) ?: "ffmpeg $code")
        }
    }

    fun sendEvent(map: Map<String, Any?>) {
        // The callback is read once, so clearing it after this point cannot null it inside the
        // posted runnable.
        val cb = callback ?: return
        handler.post { cb(map) }
    }

    fun handleJob(intent: Intent) {
        val op = intent.getStringExtra("op") ?: "convert"
        val uri = Uri.parse(intent.getStringExtra("uri") ?: "")
        val name = intent.getStringExtra("name") ?: "file"
        var dur = intent.getLongExtra("dur", 0L)
        // The "video" extra defaults to true, so input counts as audio only when the caller passes
        // false.
        val isAudioIn = !intent.getBooleanExtra("video", true)
        progress = -1
        canceled = false
        sendEvent(mapOf("event" to "start", "op" to op, "name" to name))
        YoutubeDL.getInstance().init(applicationContext)
        FFmpeg.getInstance().init(applicationContext)

        // The timestamp gives each job its own folder, and the finally block removes it on both
        // success and failure.
        val work = File(cacheDir, "tool_${System.currentTimeMillis()}")
        work.mkdirs()
        try {
            // 입력 파일을 작업 폴더로 복사
            val ext = name.substringAfterLast('.', "").lowercase()
                .ifEmpty { if (isAudioIn) "mp3" else "mp4" }
            val input = File(work, "in.$ext")
            contentResolver.openInputStream(uri)?.use { inp ->
                input.outputStream().use { out -> inp.copyTo(out) }
            } ?: throw Exception(LocaleStrings.translate("파일을 열 수 없습니다", "Can't open the file"))
            if (canceled) throw Exception("canceled")

            // Strips the extension, replaces path-unsafe characters and caps the length. For
            // example, "a/b:c.mp4" becomes "a_b_c".
            val base = name.substringBeforeLast('.', name)
                .replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).ifEmpty { "CalnoVia" }
            val args = ArrayList<String>()
            val outExt: String
            val suffix: String

            when (op) {
                "audio" -> {
                    args.addAll(listOf("-i", input.absolutePath))
                    val fmt = if (intent.getStringExtra("fmt") == "m4a") "m4a" else "mp3"
                    addAudioArgs(args, fmt, bitrate = true)
                    outExt = fmt; suffix = LocaleStrings.translate("_소리", "_audio")
                }
                "trim" -> {
                    val start = intent.getLongExtra("start", 0L)
                    val end = intent.getLongExtra("end", dur)
                    // The clip is at least one second long, and dur becomes the clip length so
                    // progress is measured against the output. For example, start 5000 and end
                    // 12500 give -ss 5.000 -t 7.500.
                    val len = max(1000L, end - start)
                    dur = len
                    // Locale.US keeps a dot as decimal separator whatever the device locale is.
                    args.addAll(listOf("-ss", "%.3f".format(Locale.US, start / 1000.0),
                        "-i", input.absolutePath, "-t", "%.3f".format(Locale.US, len / 1000.0)))
                    if (isAudioIn) {
                        args.addAll(listOf("-map", "0:a"))
                        // Trimmed mp3 stays mp3, and every other audio input is re-encoded to AAC
                        // in m4a at 192k.
                        outExt = if (ext == "mp3") "mp3" else "m4a"
                        addAudioArgs(args, outExt, bitrate = false)
                    } else {
                        // 재인코딩 없이 스트림 복사
                        args.addAll(listOf("-map", "0", "-c", "copy", "-avoid_negative_ts", "make_zero"))
                        // A stream copy keeps the container, so the output extension matches the
                        // input.
                        outExt = ext
                    }
                    suffix = LocaleStrings.translate("_자름", "_trim")
                }
                "compress" -> {
                    args.addAll(listOf("-i", input.absolutePath))
                    if (isAudioIn) {
                        val br = if (intent.getStringExtra("preset") == "small") "96k" else "128k"
                        args.addAll(listOf("-vn", "-c:a", "libmp3lame", "-b:a", br))
                        outExt = "mp3"
                    } else {
                        val small = intent.getStringExtra("preset") == "small"
                        // The small preset caps height at 480 with CRF 30 and 96k audio; the
                        // default caps at 720 with CRF 28 and 128k.
                        addVideoArgs(args, if (small) 480 else 720, if (small) 30 else 28,
                                           if (small) "96k" else "128k")
                        outExt = "mp4"
                    }
                    suffix = LocaleStrings.translate("_작게", "_small")
                }
                else -> { // convert
                    args.addAll(listOf("-i", input.absolutePath))
                    // Any format other than mp4 or m4a, including a missing one, converts to mp3;
                    // mp4 re-encodes at full size with CRF 20.
                    val fmt = (intent.getStringExtra("fmt") ?: "").let { if (it == "mp4" || it == "m4a") it else "mp3" }
                    if (fmt == "mp4") addVideoArgs(args, 0, 20, "192k") else addAudioArgs(args, fmt, bitrate = true)
                    outExt = fmt; suffix = LocaleStrings.translate("_변환", "_converted")
                }
            }
            val outFile = File(work, "$base$suffix.$outExt")
            // Copies global metadata from the input; the output path must be the final argument.
            args.addAll(listOf("-map_metadata", "0", outFile.absolutePath))

            runFfmpeg(args, dur, titleForOp(op), base)
            // A missing or empty output counts as failure even when ffmpeg exited with 0.
            if (!outFile.exists() || outFile.length() == 0L)
                throw Exception(LocaleStrings.translate("만든 파일이 없습니다", "No output"))

            // Picks the audio or video media collection in saveToDownloads.
            val isAudioOut = outExt == "mp3" || outExt == "m4a"
            // The input copy is no longer needed, and deleting it before saving frees cache space.
            input.delete()
            saveToDownloads(outFile, isAudioOut)
            notifyDone("$base$suffix.$outExt", isAudioOut)
        } finally {
            work.deleteRecursively()
        }
    }

    fun finishService() {
        running = false
        // Removes the ongoing notification; done and fail notices use other ids and stay.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun buildNotification(title: String, text: String, prog: Int,
                          ongoing: Boolean, channelId: String): Notification {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that opens MainActivity.
        val launch = PendingIntent.getActivity(this, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setSmallIcon(if (ongoing) android.R.drawable.ic_popup_sync else android.R.drawable.stat_sys_download_done)
            .setContentTitle(title).setContentText(text).setContentIntent(launch)
            .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing)
        if (ongoing) {
            // A progress of zero or less shows an indeterminate bar.
            b.setProgress(100, prog, prog <= 0)
            // The Cancel action sends ACTION_CANCEL back to this service, where the top of
            // onStartCommand handles it.
            val cancel = PendingIntent.getService(this, 8,
                Intent(this, ToolService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.addAction(Notification.Action.Builder(0, LocaleStrings.translate("취소", "Cancel"), cancel).build())
        }
        return b.build()
    }

    companion object {
        const val CHANNEL_TOOL = "calnovia_tool"
        const val CHANNEL_DONE = "calnovia_done2"
        const val ACTION_CANCEL = "net.calnovia.CANCEL_TOOL"
        /**
         * Static and volatile because the UI sets it while the worker thread reads it.
         */
        @Volatile var callback: ((Map<String, Any?>) -> Unit)? = null
        @Volatile var running = false
        /**
         * Static so a separate cancel start command can destroy the process the worker launched.
         */
        @Volatile var process: Process? = null
        @Volatile var canceled = false
        val lock = Any()

        fun titleForOp(op: String): String = when (op) {
            "audio" -> LocaleStrings.translate("오디오 추출", "Extract audio")
            "trim" -> LocaleStrings.translate("구간 자르기", "Trim")
            "compress" -> LocaleStrings.translate("용량 줄이기", "Compress")
            else -> LocaleStrings.translate("포맷 변환", "Convert")
        }

        fun addAudioArgs(args: ArrayList<String>, fmt: String, bitrate: Boolean) {
            args.add("-vn")
            // -vn drops video. mp3 uses LAME VBR quality 2, and AAC gets 256k when bitrate is true
            // or 192k when it is false.
            if (fmt == "mp3") args.addAll(listOf("-c:a", "libmp3lame", "-q:a", "2"))
            else args.addAll(listOf("-c:a", "aac", "-b:a", if (bitrate) "256k" else "192k"))
        }

        fun addVideoArgs(args: ArrayList<String>, height: Int, crf: Int, abr: String) {
            if (height > 0)
                // Width -2 keeps the aspect ratio with an even width, and height is min(target,
                // ih) rounded down to even, so video is never upscaled. For example, a 475-pixel
                // source with a 720 target gives 474.
                args.addAll(listOf("-vf", "scale=-2:'trunc(min($height,ih)/2)*2'"))
            // yuv420p widens player compatibility, and +faststart moves the index to the front so
            // playback can begin before the whole file is read.
            args.addAll(listOf("-c:v", "libx264", "-preset", "veryfast", "-crf", "$crf",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", abr, "-movflags", "+faststart"))
        }
    }
}

/** Saves [file] to Music/CalnoVia (audio) or Movies/CalnoVia, and deletes it; ToolService and DownloadService use it. */
fun Context.saveToDownloads(file: File, audio: Boolean) {
    // From Android 10 the file goes through MediaStore: is_pending=1 hides the entry while bytes
    // are written, and clearing it publishes the entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val collection = if (audio) MediaStore.Audio.Media.getContentUri("external_primary")
                         else MediaStore.Video.Media.getContentUri("external_primary")
        val dir = if (audio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        val values = ContentValues()
        values.put("_display_name", file.name)
        values.put("mime_type", MainActivity.mimeTypeFor(file.name))
        values.put("relative_path", "$dir/CalnoVia")
        values.put("is_pending", 1)
        // A null insert means no entry was created, so nothing is written.
        val item = contentResolver.insert(collection, values) ?: throw Exception("save failed")
        contentResolver.openOutputStream(item)?.use { out ->
            FileInputStream(file).use { inp -> inp.copyTo(out) }
        }
        values.clear()
        values.put("is_pending", 0)
        contentResolver.update(item, values, null, null)
    } else {
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CalnoVia")
        dir.mkdirs()
        // Before Android 10 the copy lands in the app's own external Downloads folder; File.copyTo
        // throws if a file with that name already exists.
        file.copyTo(File(dir, file.name))
    }
    // The source is deleted only after the copy, so a failed save leaves it for the caller's
    // cleanup.
    file.delete()
}
