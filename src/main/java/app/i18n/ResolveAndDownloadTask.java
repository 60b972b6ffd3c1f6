/*
 * Background job that downloads a file through the activity while reporting progress to an event
 * sink. It then posts either the file or the failure to the main handler, so the method result is
 * answered on the main thread.
 */
package app.i18n;

import java.io.File;

import app.share.BackgroundTask;
import channel.MethodResult;
import events.EventSink;

import net.calnovia.calnovia_app.MainActivity;

/** 백그라운드에서 파일을 받은 뒤 결과나 오류를 메인 스레드로 넘기는 작업. */
public final class ResolveAndDownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final EventSink listener;
    public final MethodResult result;

    public ResolveAndDownloadTask(MainActivity activity, String url, EventSink listener, MethodResult result) {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // downloadUpdate blocks on this thread. ProgressCallback forwards progress to the
            // listener while the download runs.
            File apk = activity.downloadUpdate(url, new ProgressCallback(activity, listener));
            activity.mainHandler.post(new BackgroundTask(activity, apk, result, 1));
        } catch (Exception e) {
            // Any exception is handed to ErrorReporter, so the caller's result still gets a reply.
            activity.mainHandler.post(new ErrorReporter(result, e, 0));
        }
    }
}
