/*
 * Runnable that runs one download on the calling thread, then always posts a StopTask to the
 * service's main handler. An exception from the download still propagates after the post.
 */
package app.i18n;

import net.calnovia.calnovia_app.DownloadService;

public final class ServiceTask implements Runnable {
    public final DownloadService service;
    public final int requestId;
    public final String url;
    public final String outputName;
    public final String format;

    public ServiceTask(DownloadService service, int requestId, String url, String outputName, String format) {
        this.service = service;
        this.requestId = requestId;
        this.url = url;
        this.outputName = outputName;
        this.format = format;
    }

    @Override
    public void run() {
        try {
            // Blocks until startDownload returns or throws.
            service.startDownload(requestId, url, outputName, format);
        } finally {
            // 실패해도 뒤처리는 항상 메인 스레드에 올린다
            service.mainHandler.post(new StopTask(service, 8));
        }
    }
}
