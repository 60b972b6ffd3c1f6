package app.i18n;

import net.calnovia.calnovia_app.DownloadService;
import net.calnovia.calnovia_app.MainActivity;

/** 앱의 합쳐진 Runnable: kind 9는 MainActivity의 재생을 멈추고, kind 8은 DownloadService의 요청 뒤처리다. */
public final class StopTask implements Runnable {
    public final Object target;
    public final int kind;

    public StopTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 9) {
            ((MainActivity) target).stopPlayback();
            return;
        }
        ((DownloadService) target).finishRequest();
    }
}
