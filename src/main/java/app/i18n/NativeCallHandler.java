/*
 * Answers four named method calls from the channel, using the activity for package and settings
 * access and reporting each outcome through the MethodResult, while any other name gets
 * notImplemented. Only "download" leaves the calling thread: it starts a new Thread running
 * ResolveAndDownloadTask with the activity, URL, event sink and result, and returns without
 * answering the result itself.
 */
package app.i18n;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.collect.MethodCall;

import channel.MethodResult;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import events.EventSink;
import messaging.CallHandler;
import net.calnovia.calnovia_app.MainActivity;

/** Dispatches native method calls by their method name. */
public final class NativeCallHandler implements CallHandler {
    public final MainActivity activity;

    /**
     * Event sink handed on to each download task.
     */
    public final EventSink callback;

    public NativeCallHandler(MainActivity activity, EventSink callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void handleRequest(MethodCall call, MethodResult methodResult) throws PackageManager.NameNotFoundException {
        String url;
        String method = call.method;
        MainActivity mainActivity = this.activity;
        switch (method) {
            case "openInstallSettings":
                try {
                    // Opens the screen where the user allows this package to install unknown apps,
                    // and FLAG_ACTIVITY_NEW_TASK lets the activity start outside an existing task.
                    // Any failure becomes a SETTINGS error.
                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent);
                    methodResult.success(true);
                    return;
                } catch (Exception e) {
                    methodResult.error("SETTINGS", e.getMessage(), null);
                    return;
                }
            case "download":
                // A missing url argument becomes an empty string, so the task always receives a
                // non-null URL.
                String urlArgument = call.argument("url");
                if (urlArgument != null) {
                    url = urlArgument;
                } else {
                    url = "";
                }
                new Thread(new ResolveAndDownloadTask(mainActivity, url, this.callback, methodResult)).start();
                return;
            case "info":
                // getPackageInfo can throw NameNotFoundException, which this method declares and
                // lets propagate to its caller.
                PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                // Before Android P only the int versionCode exists, so it is widened to long.
                long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                String versionName = packageInfo.versionName;
                if (versionName == null) {
                    versionName = "";
                }
                Pair nameEntry = new Pair("name", versionName);
                // Only the last three digits are reported as the build: a version code of 2005
                // gives 5, and 1234 gives 234.
                Integer numValueOf = Integer.valueOf((int) (longVersionCode % 1000));
                Pair buildEntry = new Pair("build", numValueOf);
                String[] abis = Build.SUPPORTED_ABIS;
                // The first ABI in the array is the most preferred one. An empty array or a null
                // entry is reported as "".
                String abi = abis.length == 0 ? null : abis[0];
                methodResult.success(MapsKt.mapOf(nameEntry, buildEntry, new Pair("abi", abi != null ? abi : "")));
                return;
            case "canInstall":
                // Before Android O there is no per-app install permission, so true is returned.
                methodResult.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? mainActivity.getPackageManager().canRequestPackageInstalls() : true);
                return;
            default:
                break;
        }
        methodResult.notImplemented();
    }

}
