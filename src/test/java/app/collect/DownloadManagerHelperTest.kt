/*
 * Tests the static and instance helpers of DownloadManagerHelper: deleting text around atomic
 * spans, finding native libraries inside the base and split APKs, reading signatures, logging
 * install result codes, handling a deferred-component channel, parsing diagnostic JSON, and small
 * conversion helpers. The APK tests build real temporary zip files and point the application info
 * at them.
 */
package app.collect

import android.content.pm.*
import android.text.*
import android.util.Log
import app.collect.DownloadManagerHelper as D
import bridge.Messenger
import channel.MethodResult
import input.EditConnection
import java.io.*
import java.nio.ByteBuffer
import java.util.zip.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import spans.AtomicSpan

@RunWith(RobolectricTestRunner::class)
class DownloadManagerHelperTest {
    /**
     * Stub input connection that accepts every batch edit, so the delete logic can run without a
     * real editor.
     */
    private val ic = object : EditConnection {
        override fun beginBatchEdit() = true
        override fun endBatchEdit() = true
    }

    /**
     * Builds editable text with one atomic span over [spanStart, spanEnd) and a collapsed cursor.
     */
    private fun text(s: String, spanStart: Int, spanEnd: Int, cursor: Int) = SpannableStringBuilder(s).apply {
        setSpan(object : AtomicSpan {}, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(this, cursor)
    }

    private fun del(e: Editable?, left: Int, right: Int, composing: Boolean) = D.deleteSurroundingText(ic, e, left, right, composing)

    @Test fun deleteSurroundingTextTakesWholeSpans() {
        // In "ab@cd ef" the span covers "@cd" and the cursor sits just after it. Deleting one
        // character to the left removes the whole span, leaving "ab ef".
        val e = text("ab@cd ef", 2, 5, 5)
        assertTrue(del(e, 1, 0, false))
        assertEquals("ab ef", e.toString())
        // With the span gone, the same request returns false, meaning the helper does not handle
        // it.
        assertFalse(del(e, 1, 0, false))
        val pair = text("\uD83D\uDE00ab", 2, 4, 2)
        // The cursor sits after a surrogate pair at index 2, so deleting one character to the
        // right in composing mode removes the whole span "ab" and leaves the pair intact.
        assertTrue(del(pair, 0, 1, true)); assertEquals("\uD83D\uDE00", pair.toString())
        // A lone low surrogate before the cursor makes the helper decline the delete.
        assertFalse(del(text("a\uDC00b", 0, 1, 2), 1, 0, true))
        // A non-collapsed selection is declined.
        assertFalse(del(text("abc", 0, 3, 1).apply { Selection.setSelection(this, 1, 2) }, 1, 1, false))
        // A negative length and a null editable are both declined.
        assertFalse(del(text("abc", 0, 3, 1), -1, 0, false) || del(null, 1, 0, false))
    }

    /**
     * Writes a temporary zip containing empty entries with the given names and returns its path.
     */
    private fun apk(vararg names: String) = File.createTempFile("apk", ".apk").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.closeEntry() } }
    }.path

    @Test fun nativeLibrariesInApks() {
        val ctx = RuntimeEnvironment.getApplication()
        // The nested "sub" path and the mips entry for another library must not count as ABIs for
        // libfoo.so.
        val base = apk("lib/x86_64/libfoo.so", "lib/arm64-v8a/libfoo.so", "lib/x86_64/sub/libfoo.so", "lib/mips/libbar.so")
        val split = apk("lib/armeabi-v7a/libfoo.so")
        ctx.applicationInfo.sourceDir = base
        ctx.applicationInfo.splitSourceDirs = arrayOf(split)
        assertArrayEquals(arrayOf(base, split), D.getApkPaths(ctx))
        // The ABIs for a library come from direct lib/<abi>/<name> entries across the base APK and
        // the split APKs.
        assertEquals(setOf("x86_64", "arm64-v8a", "armeabi-v7a"), D.listLibraryAbis(ctx, "libfoo.so").toSet())
        val logged = mutableListOf<String>()
        // ABIs are tried in the given order. Each lookup is logged through the format callback, so
        // the first message names mips in the base APK.
        val hit = D.findNativeLibrary(ctx, arrayOf("mips", "armeabi-v7a"), "libfoo.so") { f, a -> logged += String.format(f, *a) }
        // The match is found in the split APK. The returned zip file is open, so the caller has to
        // close it.
        assertEquals("lib/armeabi-v7a/libfoo.so", hit.zipEntry.name); assertEquals(split, hit.zipFile.name); hit.zipFile.close()
        assertEquals("Looking for lib/mips/libfoo.so in APK $base...", logged[0])
        // When no listed ABI holds the library, the result is null.
        assertNull(D.findNativeLibrary(ctx, arrayOf("mips"), "libfoo.so") { _, _ -> })
        ctx.applicationInfo.splitSourceDirs = null
        // With no split directories, only the base path is returned.
        assertArrayEquals(arrayOf(base), D.getApkPaths(ctx))
    }

    @Test fun signaturesLoggingChannelAndHelpers() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = "x.y"; signatures = arrayOf(Signature("0102")) })
        val h = D(0)
        assertEquals(Signature("0102"), h.getSignatures(pm, "x.y")[0])

        ShadowLog.clear()
        // Of these six calls, only four messages are logged under the tag, in this order. Code 1
        // and code 7 map to their constant names, while code 99 logs an empty message.
        h.onResultCode(1, null); h.onResultCode(7, IOException("io")); h.onResultCode(99, null); h.onSkipped()
        D(17).onResultCode(1, null); D(17).onSkipped()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        // The IO failure is logged at error level with its throwable attached.
        assertEquals(Log.ERROR, logs[1].type); assertEquals("io", logs[1].throwable.message)

        val answers = mutableListOf<String>()
        val result = object : MethodResult {
            override fun success(r: Any?) { answers += "success" }
            override fun error(c: String?, m: String?, d: Any?) = fail()
            override fun notImplemented() = fail()
        }
        val messenger = Messenger()
        // Creating a helper from a messenger registers it on the deferred-component channel. The
        // install request sent through it gets no reply at all.
        D(messenger)
        messenger.send("flutter/deferredcomponent", MethodCall("installDeferredComponent", null), result)
        assertEquals(emptyList<String>(), answers)
        // Any other method sent directly to handleRequest is answered with success.
        h.handleRequest(MethodCall("x", null), result); assertEquals(listOf("success"), answers)

        // Well-formed JSON does not invoke the failure callback, while malformed JSON throws
        // IllegalArgumentException.
        h.onDiagnosticData(ByteBuffer.wrap("{\"a\":1}".toByteArray())) { fail() }
        assertThrows(IllegalArgumentException::class.java) { h.onDiagnosticData(ByteBuffer.wrap("{".toByteArray())) { } }

        var closed = false
        D.closeQuietly(null)
        // The close is still attempted and its IOException is swallowed.
        D.closeQuietly(Closeable { closed = true; throw IOException() }); assertTrue(closed)
        val s = SpannableString("s")
        // A CharSequence is returned as the same instance, and anything else is converted with
        // toString.
        assertSame(s, D.toCharSequence(s)); assertEquals("42", D.toCharSequence(42))
    }
}
