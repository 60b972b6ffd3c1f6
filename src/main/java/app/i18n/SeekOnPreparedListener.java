/*
 * Prepared callback that seeks to the start offset, begins playback and schedules the activity's
 * stop runnable for when the clip should end.
 */
package app.i18n;

import android.media.MediaPlayer;

import net.calnovia.calnovia_app.MainActivity;

public final class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final MediaPlayer player;
    public final int seekPosition;
    public final int endMs;

    public SeekOnPreparedListener(MainActivity activity, MediaPlayer player, int seekMs, int endMs) {
        this.activity = activity;
        this.player = player;
        this.seekPosition = seekMs;
        this.endMs = endMs;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player that is no longer the activity's current one is ignored, so a late prepare from
        // an earlier clip cannot start it.
        if (activity.mediaPlayer != player) return;
        player.seekTo(seekPosition);
        player.start();
        int rem = endMs - seekPosition;
        // The stop delay is the clip length with a minimum of 500 ms. For example, seek 10000 and
        // end 10200 give 200, which becomes 500.
        activity.mainHandler.postDelayed(activity.stopRunnable, rem < 500 ? 500 : rem);
    }
}
