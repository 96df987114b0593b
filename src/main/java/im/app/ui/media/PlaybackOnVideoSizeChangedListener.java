/*
 * Copies the reported video width and height into the Playback states; a positive width makes play
 * use the video wording in its in-call toast.
 */
package im.app.ui.media;

import android.media.MediaPlayer;

public final class PlaybackOnVideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final Playback playback;

    public PlaybackOnVideoSizeChangedListener(Playback playback) {
        this.playback = playback;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Playback playback = this.playback;
        playback.videoWidth$delegate.setIntValue(width);
        playback.videoHeight$delegate.setIntValue(height);
    }
}
