/*
 * Dispatches named method calls from the UI channel to Android work and answers each through a
 * MethodResult; it also turns the framework's reply to a key event into a handled flag.
 * handleRequest treats its target as the MainActivity and shares state with it: the pending picker
 * result, the preview stop callback and media player, the shared text and the last ping time. Some
 * calls pass the result to a new thread, which answers it later, or store it on the activity. The
 * rest answer before returning. Tool runs go through the ToolService lock and running flag, so
 * only one can start at a time.
 */
package app.channel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.CredentialProviderFrameworkImpl
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException

import bridge.KeyEventResponseHandler
import bridge.Reply
import channel.MethodResult
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import messaging.CallHandler

import app.collect.DownloadManagerHelper
import app.collect.MethodCall

import app.i18n.MetadataTask
import app.i18n.PlaybackCompletionListener
import app.i18n.PlaybackErrorListener
import app.i18n.RingtoneStopper
import app.i18n.SeekOnPreparedListener
import app.i18n.YoutubeDlUpdater

import java.util.concurrent.Executor

import net.calnovia.calnovia_app.DownloadService
import net.calnovia.calnovia_app.MainActivity
import net.calnovia.calnovia_app.ToolService

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the platform-channel method calls of the app; long-running calls run on worker threads.
 * Also unpacks the framework's reply to a key event.
 */
class ChannelMethodHandler(val target: Any) : Reply, CallHandler {

    override fun handleRequest(call: MethodCall, result: MethodResult) {
        // Every branch works on this cast. If target is not a MainActivity, the cast throws before
        // any call is handled.
        val activity = target as MainActivity
        // Names that match no branch are answered with notImplemented.
        when (call.method as String) {
            "init" -> {
                // Runs on a worker thread; the result is reported from there.
                Thread(YoutubeDlUpdater(activity, result, 0)).start()
            }
            "update" -> {
                // The same updater as "init", but with mode 1 instead of 0. The result is handed
                // to the thread, which answers it.
                Thread(YoutubeDlUpdater(activity, result, 1)).start()
            }
            "probe" -> {
                // Single probe on a worker thread
                Thread(MetadataTask(activity, call, result, 0)).start()
            }
            "chapters" -> {
                // The same task as "probe" with mode 1. The call is passed along so the task can
                // read its arguments.
                Thread(MetadataTask(activity, call, result, 1)).start()
            }
            "download" -> {
                // On API 33 and later, notification permission is requested with request code 7.
                // The download does not wait for the user's answer and starts either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                    }
                }
                // A missing url becomes an empty string and a missing mode becomes "video". The
                // chapters value may stay null.
                val url = call.argument<String>("url").orEmpty()
                val mode = call.argument<String>("mode") ?: "video"
                val chapters = call.argument<String>("chapters")
                DownloadManagerHelper.startDownloadService(activity, url, mode, chapters)
                // This answers true as soon as the service start is requested. It says nothing
                // about whether the download itself succeeds.
                result.success(true)
            }
            "livePause" -> {
                // Live session: pause.
                DownloadManagerHelper.requestLivePause()
                result.success(true)
            }
            "liveResume" -> {
                // The paused flag is cleared only when a live session is both running and paused.
                // Otherwise the call changes nothing but still answers true.
                if (DownloadService.live && DownloadService.paused) DownloadService.paused = false
                result.success(true)
            }
            "cancelDownload" -> {
                DownloadManagerHelper.requestCancel()
                result.success(true)
            }
            "list" -> {
                // Any failure while listing is reported with code LIST and the exception message.
                try { result.success(activity.listDownloads()) }
                catch (e: Exception) { result.error("LIST", e.message, null) }
            }
            "preview" -> {
                activity.stopPlayback() // Stop current item; quick playback of new URI
                // The result is stored on the activity instead of being answered in this branch.
                // It must be stored after stopPlayback, which runs first.
                activity.stopCallback = result
                try {
                    // Missing start or end values default to 0. Fractional numbers are truncated
                    // by toInt, so 1500.9 becomes 1500.
                    val startMs = call.argument<Number>("start")?.toInt() ?: 0
                    val endMs = call.argument<Number>("end")?.toInt() ?: 0
                    // The new player is stored on the activity before setup, so a later
                    // stopPlayback can reach it.
                    val mp = MediaPlayer().also { activity.mediaPlayer = it }
                    mp.setDataSource(activity, Uri.parse(call.argument<String>("uri")))
                    // The listeners get the activity, the player and the start and end offsets.
                    // Playback begins only after the asynchronous prepare completes.
                    mp.setOnPreparedListener(SeekOnPreparedListener(activity, mp, startMs, endMs))
                    mp.setOnCompletionListener(PlaybackCompletionListener(activity))
                    mp.setOnErrorListener(PlaybackErrorListener(activity))
                    mp.prepareAsync()
                } catch (e: Exception) {
                    // A failure during setup, such as a bad uri, tears playback down again.
                    activity.stopPlayback()
                }
            }
            "previewStop" -> { activity.stopPlayback(); result.success(true) }
            "deleteFile" -> {
                try {
                    // The result is true only when the provider reports at least one deleted row.
                    val rows = activity.contentResolver.delete(Uri.parse(call.argument<String>("uri")), null, null)
                    result.success(rows > 0)
                } catch (e: Exception) { result.error("DELETE", e.message, null) }
            }
            "openFile" -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(call.argument<String>("uri")), call.argument<String>("mime") ?: "*/*")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) { result.error("OPEN", e.message, null) }
            }
            "pickFile" -> {
                // A picker call that is still waiting is answered with null before it is replaced.
                // This keeps an earlier caller from waiting forever.
                activity.pendingResult?.success(null)
                activity.pendingResult = result
                try {
                    // Only a real Boolean true selects video-only. A missing value or any other
                    // value allows both audio and video.
                    val video = call.argument<Any?>("video") == true
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            if (video) arrayOf("video/*") else arrayOf("audio/*", "video/*"),
                        )
                    }
                    activity.startActivityForResult(intent, activity.pickRequestCode)
                } catch (e: Exception) {
                    // The pending result is cleared if the picker cannot start, so the
                    // result-returning path will not answer it a second time.
                    activity.pendingResult = null
                    result.error("PICK", e.message, null)
                }
            }
            "tool" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                    }
                }
                // Only the nine listed keys are copied. A key that is present with a null value is
                // stored here but skipped later when the intent is built.
                val extras = HashMap<String, Any?>()
                val keys = arrayOf("op", "uri", "name", "dur", "start", "end", "video", "preset", "fmt")
                for (k in keys) {
                    // Only keys that are present in the arguments are passed on
                    val present = when (val a = call.arguments) {
                        // Null arguments mean no keys are present. Any arguments type other than a
                        // Map or a JSONObject throws, and that throw leaves handleRequest.
                        null -> false
                        is Map<*, *> -> a.containsKey(k)
                        is JSONObject -> a.has(k)
                        else -> throw ClassCastException()
                    }
                    if (present) extras[k] = call.argument<Any?>(k)
                }
                // The running flag is checked and set under the same lock, so two calls made close
                // together cannot both start the service. The second one gets false.
                synchronized(ToolService.lock) {
                    if (ToolService.running) { result.success(false) }
                    else {
                        ToolService.running = true
                        val intent = Intent(activity, ToolService::class.java).apply {
                            // Only String, Boolean and Number values become extras. Numbers are
                            // widened to Long, so start=2.5 arrives as 2, and values of any other
                            // type are dropped.
                            for ((k, v) in extras) when (v) {
                                is String -> putExtra(k, v)
                                is Boolean -> putExtra(k, v)
                                is Number -> putExtra(k, v.toLong())
                            }
                        }
                        // From API 26 onward the service must be started as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent)
                        else activity.startService(intent)
                        result.success(true)
                    }
                }
            }
            "cancelTool" -> {
                // The canceled flag is set before the process is destroyed. Any error from destroy
                // is ignored, and the call still answers true.
                ToolService.canceled = true
                try { ToolService.process?.destroy() } catch (e: Exception) {}
                result.success(true)
            }
            "googleSignIn" -> {
                // A missing clientId is passed on as an empty string.
                val clientId = call.argument<String>("clientId") ?: ""
                try {
                    val option = GetGoogleIdOption(clientId)
                    val request = GetCredentialRequest(listOf(option))
                    // Credential callbacks run on the main thread. Before API 28 this is done by
                    // wrapping a main-looper Handler as an executor.
                    val executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.mainExecutor
                    } else {
                        val h = Handler(activity.mainLooper); Executor { h.post(it) }
                    }
                    val callback = SignInCallback(result)
                    val factory = CredentialProviderFactory(activity)
                    var provider: CredentialProvider? = null
                    // On API 34 and later, the framework provider is used when the device has it.
                    // Otherwise, and on older versions, the factory's best available provider is
                    // chosen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val framework = CredentialProviderFrameworkImpl(activity)
                        provider = if (framework.isAvailableOnDevice()) framework else null
                        if (provider == null) provider = factory.getBestAvailableProvider()
                    } else {
                        provider = factory.getBestAvailableProvider()
                    }
                    // Without a provider, the error goes through the callback rather than result.error.
                    if (provider == null) {
                        callback.onError(GetCredentialException(
                            "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                            "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION"))
                    } else {
                        // The callback answers the result once the credential request finishes.
                        provider.onGetCredential(activity, request, null, executor, callback)
                    }
                } catch (e: Exception) {
                    // Exceptions thrown while building the request or choosing a provider are
                    // reported with code FAIL and the full exception text.
                    result.error("FAIL", e.toString(), null)
                }
            }
            "deviceInfo" -> {
                // A null ANDROID_ID becomes an empty string, so "hw" is never null.
                val hwId = Settings.Secure.getString(
                    activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                result.success(mapOf(
                    "name" to (Build.MODEL ?: "Android"),
                    "os" to "Android ${Build.VERSION.RELEASE}",
                    "hw" to hwId,
                ))
            }
            "takeShared" -> {
                // Return pending shared link and clear
                result.success(activity.sharedText)
                // The shared text is cleared right after it is returned, so each shared link is
                // delivered only once.
                activity.sharedText = null
            }
            "shareFile" -> {
                try {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = call.argument<String>("mime") ?: "*/*"
                        putExtra(Intent.EXTRA_STREAM, Uri.parse(call.argument<String>("uri")))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent.createChooser(send, null))
                    result.success(true)
                } catch (e: Exception) { result.error("SHARE", e.message, null) }
            }
            "openUrl" -> {
                // Open a link in an external app.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(call.argument<String>("url")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) { result.error("OPEN", e.message, null) }
            }
            "prefGet" -> {
                // Values are read from the same private preferences file that prefSet writes to.
                result.success(activity.getSharedPreferences("calnovia", Context.MODE_PRIVATE)
                    .getString(call.argument<String>("k"), null))
            }
            "prefSet" -> {
                val sp = activity.getSharedPreferences("calnovia", Context.MODE_PRIVATE).edit()
                val k = call.argument<String>("k")
                val v = call.argument<String>("v")
                // A null value removes the key rather than storing a null.
                if (v == null) sp.remove(k) else sp.putString(k, v)
                // apply writes in the background, so the success below does not mean the value has
                // reached storage yet.
                sp.apply()
                result.success(null)
            }
            "ping" -> {
                // Plays the notification sound at most once per 400 ms, only in normal ringer mode
                val now = SystemClock.elapsedRealtime()
                // Pings are throttled on elapsed time. Pings at 1000 ms, 1300 ms and 1450 ms play
                // at 1000 and 1450, because 1300 comes only 300 ms after the last played ping.
                if (now - activity.lastPingTime >= 400L) {
                    activity.lastPingTime = now
                    try {
                        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Silent and vibrate modes skip the sound without any error.
                        if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            if (uri != null) {
                                val r: Ringtone? = RingtoneManager.getRingtone(activity.applicationContext, uri)
                                if (r != null) {
                                    r.audioAttributes = AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                    r.play()
                                    // The stopper is posted to run 1500 ms later on the main
                                    // handler, which bounds how long the sound plays.
                                    activity.mainHandler.postDelayed(RingtoneStopper(r, 0), 1500L)
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // Not crucial notification, just in case sth gone wrong
                    }
                }
                // The call answers true whether the sound played, was throttled or failed.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Unpacks the framework's reply to a key event. A null reply, or JSON that can't be read,
     * counts as not handled. The verdict goes to the KeyEventResponseHandler held by the inner handler's own
     * target.
     */
    override fun reply(reply: Any?) {
        // This method assumes that target is another ChannelMethodHandler whose own target is a
        // KeyEventResponseHandler.
        val inner = target as ChannelMethodHandler
        // The default is false, so a null reply or one that cannot be read reports the event as
        // not handled.
        var handled = false
        if (reply != null) {
            try {
                // A missing or non-boolean "handled" key throws JSONException. That exception is
                // logged, and handled stays false.
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (inner.target as KeyEventResponseHandler).onFrameworkResponse(handled)
    }

}
