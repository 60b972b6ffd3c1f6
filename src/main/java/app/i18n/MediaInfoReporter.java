/*
 * Completes a MethodResult with a three-entry map: "dur" holds the duration as a Long, and "video"
 * and "audio" hold the two flags exactly as they were given to the constructor.
 */
package app.i18n;

import channel.MethodResult;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MediaInfoReporter implements Runnable {
    public final boolean audio;
    public final MethodResult callback;
    public final long duration;
    public final boolean video;

    public MediaInfoReporter(MethodResult methodResult, long j, boolean z, boolean z2) {
        this.callback = methodResult;
        this.duration = j;
        this.video = z;
        this.audio = z2;
    }

    @Override
    public final void run() {
        // Kotlin's mapOf keeps the pairs in the order they are listed here.
        this.callback.success(MapsKt.mapOf(new Pair("dur", Long.valueOf(this.duration)), new Pair("video", Boolean.valueOf(this.video)), new Pair("audio", Boolean.valueOf(this.audio))));
    }

}
