/*
 * Hosts the Dart engine and does native work for it. It registers two method channels, gives the
 * download and tool services their progress hooks, and keeps text from incoming text shares. It
 * downloads an update APK into the cache and opens it through a content URI built from the
 * provider's configured roots. It answers a held picker result from onActivityResult and lists
 * saved media, from an app folder before Android Q and from MediaStore after. Playback state is
 * held in mediaPlayer, mainHandler, stopRunnable and stopCallback, which stopPlayback clears
 * together.
 */
package net.calnovia.calnovia_app

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.i18n.StopTask
import app.channel.ChannelMethodHandler
import app.i18n.JobPoster
import app.i18n.NativeCallHandler
import channel.ArgumentErrors
import channel.MethodResult
import channels.Channel
import checks.Checks
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import events.EventSink
import host.Engine
import host.HostActivity
import app.i18n.LocaleStrings
import app.i18n.ProgressCallback
import java.io.File
import java.io.IOException
import java.net.URL
import messaging.MethodCodec
import provider.ProviderPaths
import provider.ProviderRoots

class MainActivity : HostActivity() {

    companion object {
        /**
         * Only the lowercased extension decides, so "Clip.MP4" gives video/mp4. Any other suffix,
         * or none, falls back to application/octet-stream, which callers label as video because it
         * does not start with "audio".
         */
        fun mimeTypeFor(name: String): String {
            val lower = name.lowercase()
            return when {
                lower.endsWith(".mp3") -> "audio/mpeg"
                lower.endsWith(".m4a") -> "audio/mp4"
                lower.endsWith(".mp4") -> "video/mp4"
                lower.endsWith(".webm") -> "video/webm"
                lower.endsWith(".mkv") -> "video/x-matroska"
                else -> "application/octet-stream"
            }
        }
    }

    var lastPingTime = 0L
    var eventBridge: EventSink? = null
    /**
     * Written by handleIntent and kept until the next text share replaces it.
     */
    var sharedText: String? = null
    /**
     * Answered at most once: onActivityResult clears it before replying, so a later result finds
     * nothing to answer.
     */
    var pendingResult: MethodResult? = null
    var librariesInitialized = false
    /**
     * onActivityResult ignores results for any other request code.
     */
    val pickRequestCode = 41

    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    var stopCallback: MethodResult? = null
    /**
     * Kept as one instance because Handler.removeCallbacks in stopPlayback only cancels this same
     * Runnable object.
     */
    @JvmField val stopRunnable: Runnable = StopTask(this, 9)

    fun downloadUpdate(url: String, progress: ProgressCallback): File {
        // Earlier files in the updates folder are deleted first, so only the new APK is left
        // there.
        val dir = File(cacheDir, "updates").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "CalnoVia.apk")
        val conn = URL(url).openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        // Reading the length opens the connection. The value is -1 when the server sends no
        // length, and then no progress is reported at all.
        val total = conn.contentLengthLong
        var downloaded = 0L
        try {
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var lastBucket = -1
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            // Whole percent of bytes read, and progress fires only when it
                            // changes, so at most 101 calls. Example: with total 1,000,000, the
                            // first 65,536-byte read gives bucket 6 and reports 0.065536.
                            val bucket = (downloaded * 100 / total).toInt()
                            if (bucket != lastBucket) {
                                lastBucket = bucket
                                progress.invoke(downloaded.toDouble() / total)
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when reading throws. The exception still reaches the caller, and any
            // partly written file stays in place.
            conn.disconnect()
        }
        return file
    }

    fun openApk(file: File) {
        // Must match the authority of the provider whose roots are looked up below.
        val authority = "${packageName}.updates"
        val provider: ProviderRoots = ProviderPaths.forAuthority(
            this,
            authority,
        )
        // The canonical path resolves symlinks and "..", so the prefix test below compares real
        // locations.
        val canonicalTarget = try {
            file.canonicalPath
        } catch (e: IOException) {
            // After reporting, the method returns without opening anything.
            ArgumentErrors.fail(file, "Failed to resolve canonical path for ")
            return
        }

        var bestName: String? = null
        var bestRoot: File? = null
        
        // Pick the longest configured root that contains the file.
        for ((name, root) in provider.roots) {
            val rootPath = root.path
            
            // The trailing "/" stops a root /data/cache from matching /data/cache2/x. Equality
            // also accepts the root itself.
            val isMatch = ProviderPaths.normalize(canonicalTarget).startsWith(ProviderPaths.normalize(rootPath) + "/") ||
                          ProviderPaths.normalize(canonicalTarget) == ProviderPaths.normalize(rootPath)
            
            if (isMatch) {
                // The longest root wins. With roots /a and /a/updates, the file /a/updates/x.apk
                // maps to /a/updates.
                if (bestRoot == null || rootPath.length > bestRoot!!.path.length) {
                    bestName = name
                    bestRoot = root
                }
            }
        }
        
        val foundRoot = bestRoot
        val foundName = bestName
        
        if (foundRoot != null && foundName != null) {
            val rootPath = foundRoot.path
            // The root and its separator are cut off. Root /c/updates and target
            // /c/updates/CalnoVia.apk leave "CalnoVia.apk".
            val relPath = if (rootPath.endsWith("/")) canonicalTarget.substring(rootPath.length)
                          else canonicalTarget.substring(rootPath.length + 1)

            val encodedPath = Uri.encode(foundName) + "/" + Uri.encode(relPath, "/")
            
            val uri = Uri.Builder()
                .scheme("content")
                .authority(provider.authority)
                .encodedPath(encodedPath)
                .build()

            // The read grant lets the installer open the content URI. NEW_TASK starts it as a
            // separate task.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } else {
            Checks.fail("Failed to find configured root that contains $canonicalTarget")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != pickRequestCode) return
        val pending = pendingResult ?: return
        pendingResult = null
        val uri = data?.data
        // A cancel or empty data still completes the call, with null instead of a map.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            pending.success(null)
            return
        }
        // These defaults stay when the query returns no row, a column is null, or the query
        // throws.
        var name = "file"
        var size = 0L
        try {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        } catch (e: Exception) {
        }
        // The provider's own type is tried first, then a guess from the name.
        var mime = contentResolver.getType(uri) ?: mimeTypeFor(name)
        // A name without an extension gets one from the mime: "audio/mpeg" gives .mp3, other audio
        // gives .m4a, and anything else gives .mp4. So "file" with no known type becomes
        // "file.mp4".
        if (name.indexOf('.') < 0) {
            name += when {
                mime.contains("mpeg") -> ".mp3"
                mime.startsWith("audio") -> ".m4a"
                else -> ".mp4"
            }
        }
        pending.success(
            mapOf(
                "uri" to uri.toString(),
                "name" to name,
                "size" to size,
                "mime" to mime,
                "kind" to if (mime.startsWith("audio")) "audio" else "video",
            ),
        )
    }

    /** Joins the app to Dart: "calnovia/main" carries the app's calls, "calnovia/update" the self-update. */
    @Suppress("UNCHECKED_CAST")
    override fun configureEngine(engine: Engine) {
        super.configureEngine(engine)
        // Both channels share the engine messenger and codec.
        val channel = Channel(engine.messenger, "calnovia/main", MethodCodec.INSTANCE, 0)
        channel.setMethodCallHandler(ChannelMethodHandler(this))
        val update = Channel(engine.messenger, "calnovia/update", MethodCodec.INSTANCE, 0)
        update.setMethodCallHandler(NativeCallHandler(this, update))
        // Kept so onNewIntent can push "sharedReady" to Dart over the main channel.
        eventBridge = channel
        // These service hooks are static, so onDestroy sets them back to null to keep them from
        // outliving this activity.
        DownloadService.listener = JobPoster(channel, 0) as (Map<String, Any?>) -> Unit
        ToolService.callback = JobPoster(channel, 1) as (Map<String, Any?>) -> Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleStrings.initPrefs(this)
        // When the app is launched by a share, the text is only stored here. No "sharedReady"
        // event is sent, unlike in onNewIntent.
        handleIntent(intent)
    }

    override fun onDestroy() {
        DownloadService.listener = null
        ToolService.callback = null
        stopPlayback()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        handleIntent(intent)
        // sharedText keeps its earlier value when this intent is not a text share, so the event
        // also fires in that case.
        if (sharedText != null) {
            eventBridge?.event("sharedReady", null, null)
        }
    }

    fun listDownloads(): List<Map<String, Any?>> {
        val items = mutableListOf<Map<String, Any?>>()
        // Before Q, the app's own Downloads/CalnoVia folder is scanned. Entries have an empty uri,
        // and date is in seconds to match MediaStore's DATE_ADDED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CalnoVia")
            if (!dir.exists()) dir.mkdirs()
            // listFiles returning null leaves the list empty. Files are ordered newest first.
            val files = dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
            files?.forEach { f ->
                items.add(
                    mapOf(
                        "name" to f.name,
                        "size" to f.length(),
                        "date" to f.lastModified() / 1000,
                        "uri" to "",
                        "mime" to mimeTypeFor(f.name),
                        "kind" to if (mimeTypeFor(f.name).startsWith("audio")) "audio" else "video",
                    ),
                )
            }
            return items
        }
        // From Q on, the audio and video collections are queried. The pattern "Music/CalnoVia%"
        // matches the folder, its subfolders and any path that merely starts that way.
        val sources = listOf(
            Triple(
                MediaStore.Audio.Media.getContentUri("external_primary"),
                Environment.DIRECTORY_MUSIC + "/CalnoVia%",
                "audio",
            ),
            Triple(
                MediaStore.Video.Media.getContentUri("external_primary"),
                Environment.DIRECTORY_MOVIES + "/CalnoVia%",
                "video",
            ),
        )
        val projection = arrayOf(
            BaseColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        for ((collection, like, kind) in sources) {
            contentResolver.query(
                collection,
                projection,
                "relative_path LIKE ?",
                arrayOf(like),
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // A missing display name becomes "", and mimeTypeFor then gives
                    // application/octet-stream.
                    val name = c.getString(1) ?: ""
                    items.add(
                        mapOf(
                            "name" to name,
                            "size" to c.getLong(2),
                            "date" to c.getLong(3),
                            "uri" to ContentUris.withAppendedId(collection, c.getLong(0)).toString(),
                            "mime" to (c.getString(4) ?: mimeTypeFor(name)),
                            "kind" to kind,
                        ),
                    )
                }
            }
        }
        // Audio and video rows are merged and then sorted newest first. Every date comes from
        // getLong, so the cast holds.
        return items.sortedByDescending { it["date"] as Long }
    }

    /**
     * Synchronized so two callers cannot initialize twice. The flag is set only after both inits
     * return, so an exception leaves it false and the next call retries.
     */
    @Synchronized
    fun initDownloaders() {
        if (librariesInitialized) return
        YoutubeDL.init(applicationContext)
        FFmpeg.init(applicationContext)
        librariesInitialized = true
    }

    fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) {
            val mime = intent.type
            if (mime != null && mime.startsWith("text/")) {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                sharedText = text
            }
        }
    }

    fun stopPlayback() {
        // Cancels any pending stopRunnable first, so it cannot run after playback is torn down.
        mainHandler.removeCallbacks(stopRunnable)
        mediaPlayer?.let {
            // stop() throws in some player states. The exception is swallowed so release() still
            // runs.
            try {
                it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        mediaPlayer = null
        // The waiting caller gets true once, even when no player existed, and the callback is then
        // dropped.
        stopCallback?.success(true)
        stopCallback = null
    }
}
