/*
 * Line callback for ffmpeg output. Time lines are turned into a whole percent that updates the
 * service progress, a notification and an event. Lines with no '=' or containing "rror" are kept
 * in a caller-supplied deque capped at 12 entries. Other key=value lines are dropped.
 */
package app.i18n;

import android.app.NotificationManager;
import android.content.Context;

import net.calnovia.calnovia_app.ToolService;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** ffmpeg 출력 줄 처리 — 진행률은 알림과 이벤트로 보내고, 오류로 보이는 줄은 최근 12줄만 남긴다. */
public final class FfmpegProgressHandler implements Function1 {

    public final long durationMs;
    public final ToolService service;
    public final String title;
    public final String tag;
    public final ArrayDeque recentLines;

    public FfmpegProgressHandler(long durationMs, ToolService service, String title, String tag, ArrayDeque recentLines) {
        this.durationMs = durationMs;
        this.service = service;
        this.title = title;
        this.tag = tag;
        this.recentLines = recentLines;
    }

    @Override
    public Object invoke(Object value) {
        String line = (String) value;
        if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
            // out_time_ms도 out_time_us와 같은 단위로 읽는다
            String v = StringsKt.trim((CharSequence) StringsKt.substringAfter(line, '=', line)).toString();
            Long vll = StringsKt.toLongOrNull(v);
            // A non-positive duration gives no progress at all, which avoids dividing by zero. A
            // value that is not a number is skipped.
            if (vll != null && durationMs > 0L) {
                long vl = vll;
                // Microseconds / 10 / duration in ms gives a percent. For example, 30,000,000 / 10
                // / 60,000 = 50. The result is capped at 99.
                int p = RangesKt.coerceAtMost((int) (((double) vl / (double) 10) / durationMs), 99);
                // The notification and event are sent only when the whole percent changes, not on
                // every time line.
                if (p != service.getProgress()) {
                    service.setProgress(p);
                    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        // Any exception from posting the notification is swallowed, so progress
                        // events still go out.
                        nm.notify(2, service.buildNotification(tag, LocaleStrings.INSTANCE.translate("{0} · {1}%", "{0} · {1}%", title, p), p, true, ToolService.CHANNEL_TOOL));
                    } catch (Exception e) {
                    }
                    service.sendEvent(MapsKt.mapOf(new Pair[]{new Pair("event", "progress"), new Pair("p", (double) p)}));
                }
            }
        } else if (StringsKt.indexOf(line, '=', 0, false) < 0 || line.startsWith("Error") || StringsKt.contains(line, "rror", false)) {
            recentLines.addLast(line);
            // The oldest line is dropped once the deque passes 12, so it holds only the most
            // recent output.
            if (recentLines.size() > 12) recentLines.removeFirst();
        }
        return Unit.INSTANCE;
    }
}
