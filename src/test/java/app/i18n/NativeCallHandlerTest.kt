/*
 * Runs the update channel of the main activity against a local HTTP server: version info, install
 * permission, opening install settings, downloading an APK with progress and opening it in the
 * installer. Each call goes through the engine's messenger, and the test spins the main looper
 * until exactly one reply arrives. A shadow with nested provider roots checks which root names the
 * content URI.
 */
package app.i18n

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import app.collect.MethodCall
import app.share.BackgroundTask
import bridge.Messenger
import channel.MethodResult
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import net.calnovia.calnovia_app.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import provider.ProviderPaths
import provider.ProviderRoots

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NativeCallHandlerTest {
    /**
     * Records every reply so the tests can assert that a call was answered exactly once, and what
     * it answered.
     */
    class Answer : MethodResult {
        var replies = 0
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun success(result: Any?) { replies++; value = result }
        override fun error(code: String?, message: String?, details: Any?) { replies++; this.code = code; this.message = message }
        override fun notImplemented() { replies++; code = "notImplemented" }
    }

    /** Nested roots (cache, and updates inside it), to see which one openApk picks. */
    @Implements(ProviderPaths::class)
    class NestedRoots {
        companion object {
            @JvmStatic @Implementation
            fun forAuthority(context: Context, authority: String) = ProviderRoots(authority, linkedMapOf(
                "cache" to context.cacheDir.canonicalFile, "updates" to File(context.cacheDir, "updates").canonicalFile))
        }
    }

    /**
     * 300000 bytes with a repeating pattern, so a truncated or reordered download fails the byte
     * comparison.
     */
    private val apk = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * Bound to port 0, so the system picks a free port. It serves the APK at /app.apk and answers
     * 404 to any other path.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path == "/app.apk") {
                ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.write(apk)
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        start()
    }
    private val progress = mutableListOf<Double>()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        // Replaces the Dart side to collect every "progress" value the download reports.
        engine.messenger.dart = Messenger.Dart { _, method, args, _ -> if (method == "progress") progress.add(args as Double) }
    }

    @After fun stop() = server.stop(0)

    /**
     * Replies may come from a background thread, so this polls the main looper for up to 60
     * seconds and then requires exactly one reply.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = Answer().also {
        activity.engine.messenger.send("calnovia/update", MethodCall(method, hashMapOf(*args)), it)
        val end = System.currentTimeMillis() + 60_000
        while (it.replies == 0 && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertEquals(1, it.replies)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun infoGivesNameBuildAndAbi() {
        // The Build.SUPPORTED_ABIS list may be empty, so the expected abi falls back to an empty
        // string.
        assertEquals(mapOf("name" to "1.0.0", "build" to 1, "abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "")), call("info").value)
    }

    @Test
    fun buildIsTheVersionCodesLastThreeDigits() {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Build is the version code modulo 1000: 2042 gives 42, 1000999 gives 999, and a long code
        // 7000000123 gives 123.
        for ((code, build) in listOf(2042L to 42, 1000999L to 999, 5L to 5, 7_000_000_123L to 123)) {
            info.longVersionCode = code
            assertEquals(build, (call("info").value as Map<*, *>)["build"])
        }
    }

    @Test
    fun canInstallIsThePlatformsAnswer() {
        for (allowed in listOf(true, false)) {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
            assertEquals(allowed, call("canInstall").value)
        }
    }

    @Test
    fun openInstallSettingsStartsThisPackagesPageOrAnswersSettings() {
        // The settings intent targets this package through a "package:" URI.
        assertEquals(true, call("openInstallSettings").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started.action)
        assertEquals(Uri.parse("package:net.calnovia.calnovia_app"), started.data)
        // No screen answers the intent: SETTINGS error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals("SETTINGS", call("openInstallSettings").code)
    }

    @Test
    fun downloadFetchesWholeApkReportsProgressAndOpensInstaller() {
        assertEquals(true, call("download", "url" to url("/app.apk")).value)
        // Progress values must rise strictly and end at exactly 1.0.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a < b })
        assertEquals(1.0, progress.last(), 0.0)
        assertArrayEquals(apk, File(activity.cacheDir, "updates/CalnoVia.apk").readBytes())
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The content URI uses the ".updates" authority and the "updates" root name.
        assertEquals(Uri.parse("content://net.calnovia.calnovia_app.updates/updates/CalnoVia.apk"), view.data)
        assertEquals("application/vnd.android.package-archive", view.type)
    }

    @Test
    fun failingUrlAndFileOutsideRootsAreErrors() {
        // Both a 404 response and a missing url argument give a DOWNLOAD error.
        assertEquals("DOWNLOAD", call("download", "url" to url("/missing")).code)
        assertEquals("DOWNLOAD", call("download").code)
        val outside = Answer()
        // A file in filesDir lies outside every configured provider root, so the install step
        // replies with an INSTALL error carrying the root lookup message.
        BackgroundTask(activity, File(activity.filesDir, "CalnoVia.apk"), outside, 1).run()
        assertEquals("INSTALL", outside.code)
        assertTrue(outside.message!!.startsWith("Failed to find configured root that contains"))
    }

    @Test
    @Config(shadows = [NestedRoots::class], instrumentedPackages = ["provider"])
    fun openApkNamesTheLongestRootHoldingTheFile() {
        // The file lies under both roots, and the longer "updates" root is chosen. The space in
        // the name is percent-encoded as %20.
        activity.openApk(File(activity.cacheDir, "updates/a b.apk"))
        assertEquals("content://net.calnovia.calnovia_app.updates/updates/a%20b.apk", shadowOf(activity).nextStartedActivity.data.toString())
        // Only the cache root holds this file, so the path stays relative to the cache root.
        activity.openApk(File(activity.cacheDir, "other/x.apk"))
        assertEquals("content://net.calnovia.calnovia_app.updates/cache/other/x.apk", shadowOf(activity).nextStartedActivity.data.toString())
    }
}
