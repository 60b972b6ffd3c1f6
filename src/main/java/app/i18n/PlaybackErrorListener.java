package app.i18n;

import android.media.MediaPlayer;

import net.calnovia.calnovia_app.MainActivity;

/** 재생 오류 시 재생을 멈춘다. */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public PlaybackErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Uses the same stop path as completion, then claims the error.
        activity.stopPlayback();
        return true;  // 에러 처리 완료 — onCompletion은 불리지 않는다
    }
}
