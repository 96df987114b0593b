/*
 * Prepared callback for Playback: marks it prepared, stores the duration with negative values as
 * 0, and starts playback if autoPlay is set.
 */
package im.app.ui.media;

import android.media.MediaPlayer;

public final class PlaybackOnPreparedListener implements MediaPlayer.OnPreparedListener {
    public final Playback playback;

    public PlaybackOnPreparedListener(Playback playback) {
        this.playback = playback;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Playback playback = this.playback;
        playback.prepared$delegate.setValue(Boolean.TRUE);
        long duration = mediaPlayer.getDuration();
        playback.durationMs$delegate.setLongValue(duration < 0L ? 0L : duration);
        // Autoplay is skipped while in a call, so play never shows its in-call toast here.
        if (playback.autoPlay && !((Boolean) playback.inCall.invoke()).booleanValue()) {
            playback.play();
        }
    }
}
