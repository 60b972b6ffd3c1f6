/*
 * Runnable that ends a youtubedl process by id. Mode 0 always waits 1.5 seconds first. Other modes
 * wait only while DownloadService.live is set. Any failure, including an interrupted sleep, is
 * swallowed.
 */
package app.i18n;

import com.yausername.youtubedl_android.YoutubeDL;

import net.calnovia.calnovia_app.DownloadService;

public final class ProcessKiller implements Runnable {

    public final int mode;
    public final String processId;

    public ProcessKiller(String processId, int mode) {
        this.mode = mode;
        this.processId = processId;
    }

    @Override
    public void run() {
        if (mode != 0) {
            String id = processId;
            try {
                // When live is false, the process is ended at once with no delay.
                if (DownloadService.live) Thread.sleep(1500L);
                YoutubeDL.INSTANCE.destroyProcessById(id);
            } catch (Exception ignore) {
            }
        } else {
            String id = processId;
            try {
                Thread.sleep(1500L);
                YoutubeDL.INSTANCE.destroyProcessById(id);
            } catch (Exception ignore) {
            }
        }
    }
}
