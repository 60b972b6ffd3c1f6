/*
 * Runs as a foreground service that takes link requests by intent and queues each one on a single
 * worker thread. Each request is downloaded with youtube-dl and then processed by the bundled
 * ffmpeg binary. onStartCommand counts the request in pending and hands a ServiceTask to the
 * worker. startDownload resets the shared flags, picks download or recordLive, and reports the
 * outcome by notification and by events posted to the main thread. The companion's volatile flags
 * steer a running request, and download and recordLive check them between engine and ffmpeg runs.
 */
package net.calnovia.calnovia_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.collect.DownloadManagerHelper
import app.i18n.CallbackRunner
import app.i18n.ConcatLineFormatter
import app.i18n.DestinationLineHandler
import app.i18n.DownloadProgressCallback
import app.i18n.LocaleStrings
import app.i18n.ServiceTask
import app.i18n.TitleCleaner
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads one link a request (mode mp3, video, live or live_audio) with the engine, one request at a
 * time, and saves the result to Music/CalnoVia or Movies/CalnoVia. Events go to Dart through [listener].
 */
class DownloadService : Service() {

    /**
     * sendEvent posts through this handler, so listener calls happen on the main thread whatever
     * thread the download runs on.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, queued requests run strictly one after another and never share the
     * companion flags at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /** Requests started and not yet cleaned up; touched on the main thread only. */
    private var pending = 0
    /** It starts at -1 so the first percentage, even 0, posts a notification. */
    var lastPercent = -1
    /** Live title, filled by DestinationLineHandler from the first segment's file name. */
    @JvmField var title = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The locale is read again on each start, so the text of new notifications follows the
        // current default language.
        LocaleStrings.initPrefs(this)
        // The cancel button reaches this service through an intent with this action. The service
        // stops at once only when no request is counted; otherwise the running request ends it.
        if (intent?.action == ACTION_CANCEL) {
            DownloadManagerHelper.requestCancel()
            if (pending == 0) stopSelf()
            return START_NOT_STICKY
        }
        // Channels must exist on API 26 and above before anything can be posted on them. Each
        // channel is created only once, so its name keeps the language of that first start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL_DOWNLOAD) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_DOWNLOAD, LocaleStrings.translate("받는 중", "Downloading"), NotificationManager.IMPORTANCE_LOW))
            if (nm.getNotificationChannel(CHANNEL_DONE) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_DONE, LocaleStrings.translate("받기 완료", "Download finished"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The service goes into the foreground before the link is even checked. Id 1 is shared
        // with notifyProgress, which replaces this notification's text.
        val notif = buildNotification("CalnoVia", LocaleStrings.translate("받기 준비 중…", "Preparing…"), 0, true, CHANNEL_DOWNLOAD)
        // From API 29 the foreground service type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, notif)

        val url = intent?.getStringExtra("url")
        // A start without a link has still gone into the foreground. If nothing is running the
        // service leaves at once; otherwise the running request keeps it alive.
        if (url == null) { if (pending == 0) finishService(); return START_NOT_STICKY }
        // The count is raised here and lowered in finishRequest, both on the main thread, so the
        // service outlives every queued request. A missing mode becomes video.
        pending++
        worker.execute(ServiceTask(this, startId, url, intent.getStringExtra("mode") ?: "video", intent.getStringExtra("chapters")))
        // The service is not sticky, so if the process is killed the lost requests are not
        // redelivered.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Tasks already queued still run after shutdown; only new submissions are refused.
        worker.shutdown()
        super.onDestroy()
    }

    /** Clean-up after one request (StopTask kind 8, on the main thread). */
    fun finishRequest() {
        // The check is <= 0, so a count that went below zero also ends the service.
        pending--
        if (pending <= 0) finishService()
    }

    fun finishService() {
        // STOP_FOREGROUND_REMOVE takes down the progress notification (id 1). Done and failure
        // notifications use other ids and stay.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun sendEvent(map: Map<String, Any?>) {
        // With no listener the event is dropped. The listener is read once, so a later change does
        // not affect this post.
        val cb = listener ?: return
        mainHandler.post(CallbackRunner(cb, map, 0))
    }

    fun startDownload(requestId: Int, url: String, mode: String, chapters: String?) {
        // The flags live in the companion and outlast a request, so each one starts by clearing
        // them. A leftover canceled flag would make download throw right after the engine returns.
        live = mode == "live" || mode == "live_audio"
        canceled = false; stopped = false; paused = false; segmentEnded = false
        lastPercent = -1
        title = ""
        val audio = mode == "mp3" || mode == "live_audio"
        val work = File(cacheDir, "dl_$requestId")
        sendEvent(mapOf("event" to "start", "url" to url, "mode" to mode))
        try {
            sessionManager.initialize(this)
            // The folder is emptied first because download keeps the largest file in it. A
            // leftover from an earlier run with the same start id could otherwise be chosen.
            work.deleteRecursively()
            work.mkdirs()
            // Both paths return the saved file names. Any exception, including the "canceled" ones
            // thrown after a run, lands in the catch.
            val names = if (live) recordLive(requestId, url, audio, work) else download(requestId, url, audio, chapters, work)
            notifyDone(names, audio)
        } catch (e: Exception) {
            Log.i("CalnoVia", "[CalnoVia] 받기 끝남: $e")
            // The message follows the canceled flag, so a cancel shows as canceled whatever the
            // exception says.
            if (canceled) {
                notifyFinished(LocaleStrings.translate("받기를 취소했습니다", "Canceled"))
                sendEvent(mapOf("event" to "canceled"))
            } else {
                val m = e.message ?: LocaleStrings.translate("받기 실패", "Download failed")
                notifyFinished(m)
                sendEvent(mapOf("event" to "fail", "message" to m))
            }
        } finally {
            // These run on every outcome, including failures that skip the clears inside download
            // and recordLive.
            taskId = null
            live = false
            work.deleteRecursively()
        }
    }

    /** One engine run; mp3 is then encoded (and cut per chosen song of the plan) with ffmpeg. */
    fun download(requestId: Int, url: String, audio: Boolean, chapters: String?, work: File): List<String> {
        // --no-playlist keeps a link inside a playlist to one item. --write-info-json leaves the
        // metadata file that is read below for the title. The output name keeps at most 80
        // characters of the title.
        val request = YoutubeDLRequest(url)
            .addOption("--no-playlist").addOption("--no-mtime").addOption("--write-info-json")
            .addOption("--ffmpeg-location", ffmpegPath())
            .addOption("-o", File(work, "%(title).80s.%(ext)s").absolutePath)
        // Audio takes the best audio-only format, else the best combined one. Video merges the
        // best video and audio into mp4.
        if (audio) request.addOption("-f", "ba/b")
        else request.addOption("-f", "bv*+ba/b").addOption("--merge-output-format", "mp4")
        val titleHolder = Ref.ObjectRef<String>()
        titleHolder.element = ""
        // The same id is passed to execute, so the run can be named while taskId holds it.
        taskId = "dl_$requestId"
        YoutubeDL.getInstance().execute(request, taskId, DownloadProgressCallback(titleHolder, this))
        taskId = null
        // A canceled run may still return normally, so the flag is checked before looking for
        // output.
        if (canceled) throw Exception("canceled")
        // Metadata .json files and unfinished .part files are skipped, and the largest remaining
        // file is taken as the media. For example, a.webm at 5 MB beats a.jpg at 50 KB.
        val files = work.listFiles()?.filter { it.isFile && !it.name.endsWith(".json") && !it.name.endsWith(".part") }
        val media = files?.maxByOrNull { it.length() } ?: throw Exception(LocaleStrings.translate("받은 파일이 없습니다", "No output"))
        if (!audio) {
            saveToDownloads(media, false)
            return listOf(media.name)
        }
        val info = work.listFiles()?.firstOrNull { it.name.endsWith(".info.json") }?.let { JSONObject(it.readText()) }
        // The title comes from the info JSON when it is there and non-empty; otherwise it is the
        // media file's name without its extension.
        val videoTitle = info?.optString("title", "").orEmpty().ifEmpty { media.nameWithoutExtension }
        val whole = TitleCleaner.parseArtistTrack(videoTitle, info)
        // ffmpeg reads in.<ext>, apart from the .mp3 it writes (the engine's file may be <title>.mp3)
        val input = File(work, "in.${media.extension}").also { media.renameTo(it) }
        val names = ArrayList<String>()
        // Without a plan the whole file becomes one mp3 with track 0, so no track tag is written.
        if (chapters.isNullOrEmpty()) {
            names.add(encodeMp3(input, 0.0, 0.0, whole, 0, work))
        } else {
            // Each plan entry holds t (title), s and e (seconds) and i (track). A missing i falls
            // back to the entry's 1-based position, so a third entry without i becomes track 3.
            val plan = JSONArray(chapters)
            for (k in 0 until plan.length()) {
                val song = plan.getJSONObject(k)
                val tags = TitleCleaner.splitArtistTitle(song.optString("t", ""), whole.first as String)
                names.add(encodeMp3(input, song.optDouble("s", 0.0), song.optDouble("e", 0.0), tags, song.optInt("i", k + 1), work))
            }
        }
        return names
    }

    /** Encodes [start, end) seconds of the source (end 0: to its end) to a tagged mp3 and saves it. */
    fun encodeMp3(src: File, start: Double, end: Double, tags: Pair<*, *>, track: Int, work: File): String {
        val artist = tags.first as String
        val song = tags.second as String
        // The file is named "artist - song", or only the song when there is no artist, after
        // safeName.
        val base = safeName(if (artist.isEmpty()) song else "$artist - $song")
        val out = File(work, "$base.mp3")
        // -ss before -i seeks in the input. Locale.US keeps a decimal point rather than a comma,
        // so a start of 75.5 becomes 75.500.
        val args = arrayListOf("-ss", "%.3f".format(Locale.US, start), "-i", src.absolutePath)
        // A duration is passed only when end is after start. With s 60 and e 185.25 it is -t
        // 125.250; an end of 0 encodes to the source's end.
        if (end > start) args.addAll(listOf("-t", "%.3f".format(Locale.US, end - start)))
        // -vn drops any cover image or video stream. The audio is encoded by LAME at VBR quality
        // 2.
        args.addAll(listOf("-vn", "-c:a", "libmp3lame", "-q:a", "2", "-metadata", "title=$song", "-metadata", "artist=$artist"))
        // A track of 0 or below writes no track tag.
        if (track > 0) args.addAll(listOf("-metadata", "track=$track"))
        args.add(out.absolutePath)
        runFfmpeg(args, base)
        saveToDownloads(out, true)
        return out.name
    }

    /**
     * Records a live stream in segments seg1_, seg2_…: livePause ends the current segment and holds
     * until liveResume; cancelDownload (or the stream's end) stops, and the segments are joined.
     */
    fun recordLive(requestId: Int, url: String, audio: Boolean, work: File): List<String> {
        // The segment number grows only after a resume, so the seg prefixes follow recording
        // order.
        var seg = 1
        while (true) {
            // This is reset for each segment, so only a segment end raised during this engine run
            // counts.
            segmentEnded = false
            // --no-part writes straight to the final file, so an interrupted segment keeps what
            // was recorded. MPEG-TS output keeps such a cut file readable, and ffmpeg does the
            // fetching.
            val request = YoutubeDLRequest(url)
                .addOption("--no-playlist").addOption("--no-part").addOption("--hls-use-mpegts")
                .addOption("--downloader", "ffmpeg").addOption("--ffmpeg-location", ffmpegPath())
                .addOption("-f", if (audio) "ba/b" else "b")
                .addOption("-o", File(work, "seg${seg}_%(title).80s.%(ext)s").absolutePath)
            // Each segment gets its own id, dl_<request>_<segment>.
            taskId = "dl_${requestId}_$seg"
            try {
                YoutubeDL.getInstance().execute(request, taskId, DestinationLineHandler(this))
            } catch (e: Exception) {
                // An interrupted segment ends the engine run with an error or as destroyed.
                if (!segmentEnded && !stopped) throw e
            }
            taskId = null
            // The loop ends on a stop, or when the run ended without a segment end, as when the
            // stream itself finished.
            if (stopped || !segmentEnded) break
            paused = true
            sendEvent(mapOf("event" to "paused", "segment" to seg))
            notifyProgress(LocaleStrings.translate("일시정지", "Paused"))
            // The worker thread polls every 200 ms until a resume or a stop. A stop while paused
            // goes straight to joining the segments.
            while (paused && !stopped) Thread.sleep(200)
            if (stopped) break
            seg++
            sendEvent(mapOf("event" to "resumed", "segment" to seg))
            notifyProgress(LocaleStrings.translate("녹화 중", "Recording"))
        }
        // Empty files are dropped. The files are sorted by the number between "seg" and the first
        // underscore, so seg1_, seg2_, seg10_ keep that order, where name order would put seg10_
        // before seg2_.
        val segments = work.listFiles()?.filter { it.isFile && it.name.startsWith("seg") && it.length() > 0 }
            ?.sortedBy { it.name.substringAfter("seg").substringBefore('_').toIntOrNull() ?: 0 }
        // The catch in startDownload reports this as a failure unless the request was canceled.
        if (segments.isNullOrEmpty()) throw Exception(LocaleStrings.translate("녹화된 내용이 없습니다", "Nothing was recorded"))
        val list = File(work, "concat.txt")
        // The concat list has one line per segment and ends with a newline. -safe 0 lets those
        // lines hold absolute paths.
        list.writeText(segments.map(ConcatLineFormatter()).joinToString("\n") + "\n")
        val name = title.ifEmpty { "CalnoVia" }
        val args = arrayListOf("-f", "concat", "-safe", "0", "-i", list.absolutePath)
        val out: File
        if (audio) {
            // The fallback is empty, so a title with no artist gives a file named only by the
            // song.
            val tags = TitleCleaner.splitArtistTitle(name, "")
            val artist = tags.first as String
            val song = tags.second as String
            out = File(work, safeName(if (artist.isEmpty()) song else "$artist - $song") + ".mp3")
            args.addAll(listOf("-vn", "-c:a", "libmp3lame", "-q:a", "2", "-metadata", "title=$song", "-metadata", "artist=$artist"))
        } else {
            out = File(work, safeName(name) + ".mp4")
            // Video is joined by stream copy without re-encoding, and -map 0 keeps every stream of
            // the segments.
            args.addAll(listOf("-map", "0", "-c", "copy"))
        }
        args.add(out.absolutePath)
        // The join must not be taken for a segment end: the flags are cleared first.
        live = false
        stopped = false
        runFfmpeg(args, name)
        saveToDownloads(out, audio)
        return listOf(out.name)
    }

    /**
     * ffmpeg is run from the app's native library folder, where it is named libffmpeg.so.
     */
    fun ffmpegPath(): String = File(applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath

    /** Runs the engine's ffmpeg in the work folder (its path holds /dl_, so killFfmpegProcesses finds it). */
    fun runFfmpeg(args: ArrayList<String>, label: String) {
        // -nostdin keeps ffmpeg from reading input, -y overwrites an output of the same name, and
        // only errors are logged.
        val cmd = arrayListOf(ffmpegPath(), "-hide_banner", "-nostdin", "-y", "-loglevel", "error")
        cmd.addAll(args)
        Log.i("CalnoVia", "[CalnoVia] 받기 ffmpeg: " + cmd.drop(1).joinToString(" "))
        notifyProgress(label)
        // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall the process.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val lines = p.inputStream.bufferedReader().readLines()
        val code = p.waitFor()
        // Cancel is checked before the exit code, so a run stopped by a cancel reports as
        // canceled.
        if (canceled) throw Exception("canceled")
        // The error message is the last non-blank output line, cut to 100 characters, or "ffmpeg
        // <code>" when there is no output.
        if (code != 0) throw Exception(lines.lastOrNull { !it.isBlank() }?.take(100) ?: "ffmpeg $code")
    }

    /**
     * Characters that file names cannot hold become _, then the name is trimmed, cut to 80
     * characters, and the default name is used when empty. For example, "A/B: C?" becomes "A_B_
     * C_".
     */
    fun safeName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(80).ifEmpty { "CalnoVia" }

    fun notifyProgress(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 1 replaces the foreground notification's text. Errors from notify are swallowed, so a
        // progress update never stops a download.
        try { nm.notify(1, buildNotification(title.ifEmpty { "CalnoVia" }, text, 0, true, CHANNEL_DOWNLOAD)) } catch (e: Exception) {}
    }

    fun notifyDone(names: List<String>, audio: Boolean) {
        // Several files are shown as a count, so 3 names give "3 songs".
        val name = if (names.size == 1) names[0] else LocaleStrings.translate("{0}곡", "{0} songs", names.size)
        val txt = LocaleStrings.translate("완료 · 받은 파일 목록에 저장했습니다", "Done · Saved to Downloads")
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is 3000 plus the clock's millisecond remainder, so completions close together
        // usually get separate notifications.
        try { nm.notify(3000 + (System.currentTimeMillis() % 1000).toInt(),
            buildNotification(name, txt, 100, false, CHANNEL_DONE)) } catch (e: Exception) {}
        sendEvent(mapOf("event" to "done", "name" to name, "files" to names, "audio" to audio))
    }

    fun notifyFinished(m: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is fixed, so a newer cancel or failure notice replaces the older one.
        try { nm.notify(3999, buildNotification("CalnoVia", m, 0, false, CHANNEL_DONE)) } catch (e: Exception) {}
    }

    fun buildNotification(title: String, text: String, prog: Int,
                          ongoing: Boolean, channelId: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and above.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val launch = PendingIntent.getActivity(this, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Channel ids exist only from API 26; older versions use the deprecated builder without
        // one.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else @Suppress("DEPRECATION") Notification.Builder(this)
        // Ongoing notifications are the progress ones: download icon, no swipe-away, and a Cancel
        // action. Finished ones go away when tapped.
        b.setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(title).setContentText(text).setContentIntent(launch)
            .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing)
        if (ongoing) {
            // A progress value of 0 or below shows an indeterminate bar.
            b.setProgress(100, prog, prog <= 0)
            // Cancel starts this service again with ACTION_CANCEL, which the top of onStartCommand
            // handles.
            val cancel = PendingIntent.getService(this, 9,
                Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.addAction(Notification.Action.Builder(0, LocaleStrings.translate("취소", "Cancel"), cancel).build())
        }
        return b.build()
    }

    companion object {
        const val CHANNEL_DOWNLOAD = "calnovia_download"
        const val CHANNEL_DONE = ToolService.CHANNEL_DONE
        const val ACTION_CANCEL = "net.calnovia.CANCEL_DOWNLOAD"
        /**
         * These are volatile so that a write from another thread is seen by the worker's checks
         * between runs.
         */
        @JvmField @Volatile var live = false
        @JvmField @Volatile var paused = false
        @JvmField @Volatile var stopped = false
        @JvmField @Volatile var canceled = false
        @JvmField @Volatile var segmentEnded = false
        @JvmField @Volatile var initialized = false
        /**
         * Holds the id of the engine run in progress and is null between runs.
         */
        @JvmField @Volatile var taskId: String? = null
        @JvmField val sessionManager = DownloadManagerHelper(0)
        /**
         * sendEvent hands each event map to this on the main thread.
         */
        @JvmField @Volatile var listener: ((Map<String, Any?>) -> Unit)? = null
    }
}
