/*
 * Runnable that prepares the activity's downloaders and then either reads the youtube-dl version
 * or updates it and then reads it. The blocking work runs on whatever thread calls run, and only
 * the outcome is posted to the activity's main handler: a ResultPoster with the version string, or
 * an ErrorReporter with the exception. On both paths initDownloaders runs before any YoutubeDL
 * call, and an exception it throws is reported like any other failure.
 */
package app.i18n;

import android.content.Context;

import com.yausername.youtubedl_android.YoutubeDL;

import channel.MethodResult;
import net.calnovia.calnovia_app.MainActivity;

public final class YoutubeDlUpdater implements Runnable {
    /** 0 reports the current version, any other value updates first. */
    public final int kind;
    public final MainActivity activity;
    public final MethodResult callback;

    public YoutubeDlUpdater(MainActivity mainActivity, MethodResult methodResult, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                MethodResult methodResult = this.callback;
                try {
                    mainActivity.initDownloaders();
                    String strVersion = YoutubeDL.INSTANCE.version(mainActivity.getApplicationContext());
                    // A null version is sent as "?", so the result is always a string.
                    if (strVersion == null) {
                        strVersion = "?";
                    }
                    mainActivity.mainHandler.post(new ResultPoster(methodResult, strVersion, 1));
                    return;
                } catch (Exception e) {
                    // Error kind 2 reports the failure under the INIT code.
                    mainActivity.mainHandler.post(new ErrorReporter(methodResult, e, 2));
                    return;
                }
            default:
                MainActivity mainActivity2 = this.activity;
                MethodResult methodResult2 = this.callback;
                try {
                    mainActivity2.initDownloaders();
                    YoutubeDL youtubeDl = YoutubeDL.INSTANCE;
                    Context applicationContext = mainActivity2.getApplicationContext();
                    // Throws NullPointerException on a null context, and the catch below reports
                    // that as an UPDATE error.
                    applicationContext.getClass();
                    // The update uses the stable channel and runs before the version is read, so
                    // the version reported is the one installed after the update.
                    youtubeDl.updateYoutubeDL(applicationContext, YoutubeDL.UpdateChannel.STABLE.INSTANCE);
                    String strVersion2 = youtubeDl.version(mainActivity2.getApplicationContext());
                    if (strVersion2 == null) {
                        strVersion2 = "?";
                    }
                    mainActivity2.mainHandler.post(new ResultPoster(methodResult2, strVersion2, 0));
                    return;
                } catch (Exception e2) {
                    // Error kind 1 reports any failure, whether in initialization, the update or
                    // reading the version, under the UPDATE code.
                    mainActivity2.mainHandler.post(new ErrorReporter(methodResult2, e2, 1));
                    return;
                }
        }
    }
}
