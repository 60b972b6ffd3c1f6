package app.i18n;

import android.app.NotificationManager;

import net.calnovia.calnovia_app.ToolService;

/** ffmpeg 출력 줄 처리 — 진행률은 알림과 이벤트로 보내고, 오류로 보이는 줄은 최근 12줄만 남긴다. */
public final class FfmpegProgressHandler implements l3.l_2 {

    /**
     * At 0 or below, progress lines are parsed but never reported.
     */
    public final long durationUs;
    public final ToolService service;
    public final String title;
    public final String tag;
    public final b3.g recentLines;

    public FfmpegProgressHandler(long durationUs, ToolService service, String title, String tag, b3.g recentLines) {
        this.durationUs = durationUs;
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
            String v = r3.e_2.r0(r3.e_2.o0(line, '=')).toString();
            // A value that does not parse is skipped silently.
            Long vll = r3.l_2.d0(v);
            if (vll != null && durationUs > 0L) {
                long vl = vll;
                int p = a.a_2.k((int) (((double) vl / (double) 10) / durationUs), 99);
                // The notification and event go out only when the percentage changes, so repeated
                // lines with the same value cost nothing.
                if (p != service.progress) {
                    service.progress = p;
                    NotificationManager nm = (NotificationManager) service.getSystemService("notification");
                    // A failed notify is ignored, so the field is still updated and the event is
                    // still sent.
                    try {
                        nm.notify(2, service.buildNotification(tag, LocaleStrings.INSTANCE.translate("{0} · {1}%", "{0} · {1}%", title, p), p, true, "calnovia_tool"));
                    } catch (Exception e) {
                    }
                    service.sendEvent(b3.t_2.c0(new a3.c_2[]{new a3.c_2("event", "progress"), new a3.c_2("p", (double) p)}));
                }
            }
        } else if (r3.e_2.h0(line, '=', 0, 2) < 0 || line.startsWith("Error") || r3.e_2.f0(line, "rror")) {
            recentLines.addLast(line);
            // Checked after each add, so the buffer holds at most 12 lines.
            if (recentLines.e > 12) recentLines.removeFirst();
        }
        return a3.i_2.a;
    }
}
