/*
 * Completion callback that asks the activity to stop playback when the media player finishes.
 */
package app.i18n;

import android.media.MediaPlayer;

import net.calnovia.calnovia_app.MainActivity;

/** 재생이 끝나면 재생을 멈춘다. */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.stopPlayback();
    }
}
