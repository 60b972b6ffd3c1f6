/*
 * Gathers helpers for a downloader. Static calls steer DownloadService through its shared static
 * flags (live, paused, stopped, canceled, segmentEnded, taskId, initialized), interrupt ffmpeg
 * processes found under /proc, start the service, locate native libraries inside the APK and its
 * splits, and delete text around the cursor. Instances implement message, diagnostics and
 * method-call handler interfaces, and the kind field chooses how onSkipped, onResultCode and
 * handleRequest behave. Cancel and live-pause requests both kill local ffmpeg processes first,
 * then run ProcessKiller for the current task on a new thread. initialize sets up YoutubeDL and
 * FFmpeg once, guarded by DownloadService.initialized.
 */
package app.collect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.i18n.ProcessKiller;
import bridge.Messenger;
import bridge.Reply;
import channel.MethodResult;
import channels.Channel;
import input.EditConnection;
import logging.Logger;
import messaging.CallHandler;
import messaging.MessageCodec;
import messaging.MessageHandler;
import messaging.MethodCodec;
import net.calnovia.calnovia_app.DownloadService;
import profile.DiagnosticsCallback;
import spans.AtomicSpan;

public class DownloadManagerHelper implements MessageHandler, DiagnosticsCallback, CallHandler {
    public static DownloadManagerHelper instance;
    /**
     * Selects behaviour: 17 silences diagnostics logging, 24 leaves method calls unanswered, and
     * other values take the default branches. The channel-registering constructor sets 25.
     */
    public final int kind;

    public DownloadManagerHelper(Messenger binaryMessenger) { this.kind = 25;
        // The kind-24 instance becomes the handler for the flutter/deferredcomponent channel, so
        // its handleRequest returns without calling result.
        DownloadManagerHelper pluginClass = new DownloadManagerHelper(this, 24);
        new Channel(binaryMessenger, "flutter/deferredcomponent", MethodCodec.INSTANCE, 11).setMethodCallHandler(pluginClass);
        // Evaluated only for the NullPointerException it raises if MethodCall.instance() returns
        // null.
        MethodCall.instance().getClass();
        new HashMap();
    }

    private void noOpInit() {
    }

    private void noOpCallback(MethodCall call, MethodResult result) {
    }

    private void noOpHandler(int message, Object reply) {
    }

    /**
     * A live service is marked stopped, otherwise canceled, and running ffmpeg is interrupted
     * either way. ProcessKiller gets mode 1 here and 0 in requestLivePause.
     */
    public static void requestCancel() {
        if (DownloadService.live) DownloadService.stopped = true;
        else DownloadService.canceled = true;
        killFfmpegProcesses();
        String id = DownloadService.taskId;
        // Without a task id, only the local ffmpeg kill above happens.
        if (id == null) return;
        new Thread(new ProcessKiller(id, 1)).start();
    }

    /**
     * Closes a possibly null resource and swallows any IOException from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    /**
     * Returns a kind-1 MethodCall holding the open ZipFile and entry for the first
     * lib/<abi>/<library> found, or null if none match. APKs are searched in getApkPaths order and
     * ABIs in array order. The returned ZipFile stays open and belongs to the caller, while APKs
     * that yield nothing are closed.
     */
    public static MethodCall findNativeLibrary(Context context, String[] abis, String library, Logger logger) {
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            // Up to five attempts to open the APK
            int i = 0;
            while (i < 5) {
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                } catch (IOException ignored) {
                    // A failed open only counts the attempt. If all five fail, zipFile stays null
                    // and the APK is skipped.
                    i++;
                    continue;
                }
                break;
            }
            if (zipFile == null) continue;
            int j = 0;
            while (true) {
                // The ABI scan is repeated up to five times, and each pass looks up the same entry
                // names.
                if (j >= 5) {
                    break;
                }
                int size = abis.length;
                for (int k = 0; k < size; k++) {
                    Object[] args = new Object[2];
                    String abi = abis[k];
                    // With '/' as the separator, abi "arm64-v8a" and library "libfoo.so" give
                    // "lib/arm64-v8a/libfoo.so".
                    args[0] = "lib" + File.separatorChar + abi + File.separatorChar + library;
                    args[1] = apkPath;
                    logger.log("Looking for %s in APK %s...", args);
                    ZipEntry zipEntry = zipFile.getEntry((String)args[0]);
                    if (zipEntry == null) continue;
                    MethodCall zipResourceFile = new MethodCall(1, false);
                    zipResourceFile.zipFile = zipFile;
                    zipResourceFile.zipEntry = zipEntry;
                    return zipResourceFile;
                }
                j++;
            }
            try {
                zipFile.close();
            } catch (IOException iOException) {
            }
        }
        return null;
    }

    /**
     * Collects the distinct ABI directory names that hold libraryName across every APK that can be
     * opened. The array order follows the HashSet and is unspecified.
     */
    public static String[] listLibraryAbis(Context context, String libraryName) {
        // The group captures exactly one path segment between lib and the library name. Entry
        // "lib/x86_64/libfoo.so" with "libfoo.so" yields "x86_64", while deeper paths fail
        // matches().
        Pattern compile = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName);
        HashSet hashSet = new HashSet();
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException ignored) {
                // APKs that cannot be opened are skipped silently.
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = compile.matcher(entries.nextElement().getName());
                if (!matcher.matches()) continue;
                hashSet.add(matcher.group(1));
            }
            closeQuietly(zipFile);
        }
        String[] stringArray = new String[hashSet.size()];
        return (String[])hashSet.toArray(stringArray);
    }

    /**
     * Deletes around a collapsed cursor only when AtomicSpans lie in the affected range, widening
     * the deletion to cover those spans whole, and returns true only if text was deleted. Null
     * text, negative lengths, a missing selection or a non-empty selection return false with
     * nothing changed. With composing set, lengths count code points and a surrogate pair is never
     * split; otherwise lengths are UTF-16 units clamped to the text.
     */
    public static boolean deleteSurroundingText(EditConnection ic, Editable editable, int leftLength, int rightLength, boolean composing) {
        if (editable == null) return false;
        if (leftLength < 0 || rightLength < 0) return false;
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart == -1 || selectionEnd == -1) return false;
        if (selectionStart != selectionEnd) return false;
        int start;
        int end;
        if (composing) {
            // Step back over leftLength code points; -1 if an unpaired surrogate is met
            int remaining = Math.max(leftLength, 0);
            int textLength = editable.length();
            start = selectionStart;
            findStart: {
                // A cursor outside 0..length skips the walk and yields -1.
                if (start >= 0 && textLength >= start && remaining >= 0) {
                    invalidStart: while (true) {
                        boolean expectHigh = false;
                        while (true) {
                            if (remaining == 0) {
                                // Enough code points have been passed, so start marks the new left
                                // edge.
                                break findStart;
                            }
                            if (--start < 0) {
                                if (expectHigh) {
                                    break invalidStart;
                                }
                                // Running off the start of the text clamps to 0, so fewer code
                                // points than asked are covered.
                                start = 0;
                                break findStart;
                            }
                            char charAt = editable.charAt(start);
                            if (expectHigh) {
                                // A low surrogate must be preceded by a high one. Otherwise the
                                // walk fails and start becomes -1.
                                if (!Character.isHighSurrogate(charAt)) {
                                    break invalidStart;
                                }
                                remaining--;
                                // The pair counts once, and breaking restarts the inner loop with
                                // expectHigh cleared. For "a" plus an emoji pair with the cursor
                                // at 3 and leftLength 1, index 2 is low and index 1 is high, so
                                // start ends at 1.
                                break;
                            }
                            if (!Character.isSurrogate(charAt)) {
                                remaining--;
                                continue;
                            }
                            if (Character.isHighSurrogate(charAt)) {
                                // A high surrogate met first has no low partner to its right, so
                                // the walk fails.
                                break invalidStart;
                            }
                            expectHigh = true;
                        }
                    }
                }
                start = -1;
            }
            // Step forward over rightLength code points; -1 if an unpaired surrogate is met
            remaining = Math.max(rightLength, 0);
            textLength = editable.length();
            int position = selectionEnd;
            findEnd: {
                if (position >= 0 && textLength >= position && remaining >= 0) {
                    invalidEnd: while (true) {
                        boolean expectLow = false;
                        while (true) {
                            if (remaining == 0) {
                                end = position;
                                break findEnd;
                            }
                            if (position >= textLength) {
                                if (expectLow) {
                                    // A high surrogate as the last char has no low partner, so end
                                    // becomes -1.
                                    break invalidEnd;
                                }
                                // Reaching the end of the text clamps end to the text length.
                                end = textLength;
                                break findEnd;
                            }
                            char charAt = editable.charAt(position);
                            if (expectLow) {
                                if (!Character.isLowSurrogate(charAt)) {
                                    break invalidEnd;
                                }
                                remaining--;
                                position++;
                                // The completed pair counts once and expectLow resets. A cursor at
                                // 0 before a pair, with rightLength 1, gives end 2.
                                break;
                            }
                            if (!Character.isSurrogate(charAt)) {
                                remaining--;
                                position++;
                                continue;
                            }
                            if (Character.isLowSurrogate(charAt)) {
                                // A low surrogate without a preceding high one fails the walk.
                                break invalidEnd;
                            }
                            position++;
                            expectLow = true;
                        }
                    }
                }
                end = -1;
            }
            // A malformed surrogate on either side aborts without deleting.
            if (start == -1 || end == -1) return false;
        } else {
            // For example, cursor 5, leftLength 10 and rightLength 2 in 6 chars give the range 0
            // to 6.
            start = Math.max(selectionStart - leftLength, 0);
            end = Math.min(selectionEnd + rightLength, editable.length());
        }
        // Spans overlapping the range are collected. With none, nothing is deleted and false is
        // returned.
        AtomicSpan[] spans = editable.getSpans(start, end, AtomicSpan.class);
        if (spans != null && spans.length > 0) {
            // Widen the range to cover every span it touches
            for (AtomicSpan span : spans) {
                int spanStartAt = editable.getSpanStart(span);
                int spanEndAt = editable.getSpanEnd(span);
                // A range 4..5 touched by a span 2..7 widens to 2..7, so an atomic span is removed
                // whole.
                start = Math.min(spanStartAt, start);
                end = Math.max(spanEndAt, end);
            }
            int deleteStart = Math.max(start, 0);
            int deleteEnd = Math.min(end, editable.length());
            // The batch brackets the single delete so the connection sees it as one edit.
            ic.beginBatchEdit();
            editable.delete(deleteStart, deleteEnd);
            ic.endBatchEdit();
            return true;
        }
        return false;
    }

    /**
     * Acts only on a live download that is neither paused nor stopped. segmentEnded is set before
     * ffmpeg is interrupted, and ProcessKiller gets mode 0.
     */
    public static void requestLivePause() {
        if (!DownloadService.live) return;
        if (DownloadService.paused) return;
        if (DownloadService.stopped) return;
        DownloadService.segmentEnded = true;
        killFfmpegProcesses();
        String id = DownloadService.taskId;
        if (id == null) return;
        new Thread(new ProcessKiller(id, 0)).start();
    }

    /**
     * Returns the base APK path first, followed by any split APK paths. With no splits (null or
     * empty), only the base path is returned.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] strArray = applicationInfo.splitSourceDirs;
        if (strArray == null) return new String[]{applicationInfo.sourceDir};
        if (strArray.length == 0) return new String[]{applicationInfo.sourceDir};
        String[] results = new String[1 + strArray.length];
        results[0] = applicationInfo.sourceDir;
        System.arraycopy(strArray, 0, results, 1, strArray.length);
        return results;
    }

    /**
     * Starts DownloadService with url, mode and chapters as intent extras. context and url must be
     * non-null, while mode and chaptersCommand may be null.
     */
    public static void startDownloadService(Context context, String url, String mode, String chaptersCommand) {
        context.getClass();
        url.getClass();
        Intent intent = new Intent(context, DownloadService.class)
            .putExtra("url", url).putExtra("mode", mode).putExtra("chapters", chaptersCommand);
        intent.getClass();
        // From Android O on, the service is started as a foreground service, and it must then call
        // startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Sends signal 2 (SIGINT) to every process whose /proc cmdline contains both "libffmpeg" and
     * "/dl_", matched case-sensitively. Non-numeric /proc entries and unreadable cmdline files are
     * skipped, and any other exception ends the scan quietly.
     */
    public static void killFfmpegProcesses() {
        try {
            File[] cEntries = new File("/proc").listFiles();
            if (cEntries == null) return;
            for (File cEntry : cEntries) {
                String name = cEntry.getName();
                name.getClass();
                Integer cEntryId = StringsKt.toIntOrNull(name);
                if (cEntryId == null) continue;
                int processId = cEntryId;
                String cmd;
                try {
                    File cmdline = new File(cEntry, "cmdline");
                    cmd = FilesKt.readText(cmdline, Charsets.UTF_8);
                } catch (Exception e) {
                    continue;
                }
                if (!StringsKt.contains(cmd, "libffmpeg", false)) continue;
                if (!StringsKt.contains(cmd, "/dl_", false)) continue;
                android.os.Process.sendSignal(processId, 2);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns obj itself when it is a CharSequence, or else its toString. A null argument throws
     * NullPointerException.
     */
    public static final CharSequence toCharSequence(Object obj) {
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence)obj : obj.toString();
    }

    /**
     * Initializes YoutubeDL, then FFmpeg, with the application context. The static flag is set
     * only after both succeed, so a YoutubeDLException leaves it false and the next call retries.
     */
    public synchronized void initialize(Context context) throws YoutubeDLException {
        context.getClass();
        if (DownloadService.initialized) return;
        YoutubeDL.INSTANCE.init(context.getApplicationContext());
        FFmpeg.INSTANCE.init(context.getApplicationContext());
        DownloadService.initialized = true;
    }

    /**
     * The object argument is ignored; only kind is stored.
     */
    public DownloadManagerHelper(Object object, int kind) {
        this.kind = kind;
    }

    public DownloadManagerHelper(int kind) {
        this.kind = kind;
    }

    @Override
    public void onDiagnosticData(ByteBuffer byteBuffer, Reply reply) {
        // Decodes the buffer only; the decoded message is discarded and reply is not called.
        MessageCodec.INSTANCE.getClass();
        MessageCodec.decodeMessage(byteBuffer);
    }

    @Override
    public void onSkipped() {
        // Kind 17 returns before logging anything.
        switch (this.kind) {
            case 17: {
                return;
            }
        }
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onResultCode(int resultCode, Object object) {
        switch (this.kind) {
            case 17: {
                return;
            }
        }
        String string;
        switch (resultCode) {
            // Codes without a name here, such as 9, log an empty string.
            default: {
                string = "";
                break;
            }
            case 11: {
                string = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            }
            case 10: {
                string = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            }
            case 8: {
                string = "RESULT_PARSE_EXCEPTION";
                break;
            }
            case 7: {
                string = "RESULT_IO_EXCEPTION";
                break;
            }
            case 6: {
                string = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            }
            case 5: {
                string = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            }
            case 4: {
                string = "RESULT_NOT_WRITABLE";
                break;
            }
            case 3: {
                string = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            }
            case 2: {
                string = "RESULT_ALREADY_INSTALLED";
                break;
            }
            case 1: {
                string = "RESULT_INSTALL_SUCCESS";
            }
        }
        // Codes 6, 7 and 8 log as errors with object cast to Throwable, so for them object must be
        // a Throwable or null. All other codes log at debug level.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", string);
            return;
        }
        Log.e("ProfileInstaller", string, (Throwable)object);
    }

    /**
     * Throws NameNotFoundException for an unknown package. GET_SIGNATURES fills the legacy
     * signatures array.
     */
    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    @Override
    public void handleRequest(MethodCall call, MethodResult result) {
        // Kind 24 returns without calling result, leaving the call unanswered. Every other kind
        // answers success(null).
        switch (this.kind) {
            case 23: {
                result.success(null);
                return;
            }
            case 24: {
                return;
            }
        }
        result.success(null);
    }

}
