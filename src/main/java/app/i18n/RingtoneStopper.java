/*
 * Runnable that stops a Ringtone and ignores any exception from stop, so it can be posted without
 * throwing. Both kind values behave the same way.
 */
package app.i18n;

import android.media.Ringtone;

public final class RingtoneStopper implements Runnable {
    public final int kind;
    public final Ringtone ringtone;

    public RingtoneStopper(Ringtone ringtone, int i) {
        this.kind = i;
        this.ringtone = ringtone;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Ringtone ringtone = this.ringtone;
                // A null ringtone also ends up in the catch below, because the
                // NullPointerException is caught as well.
                try {
                    ringtone.stop();
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                Ringtone ringtone2 = this.ringtone;
                try {
                    ringtone2.stop();
                    return;
                } catch (Exception e2) {
                    return;
                }
        }
    }
}
