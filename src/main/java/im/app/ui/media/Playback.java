/*
 * Holds one MediaPlayer's playback state as Compose snapshot states, so the UI recomposes when
 * they change. The listeners fill in prepared, duration and video size. play and seekTo act only
 * once the player is prepared, and play refuses while inCall reports true; otherwise it stops
 * other audio first. attach swaps the video Surface, and player exceptions are caught and dropped,
 * so these UI calls never throw.
 */
package im.app.ui.media;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotLongStateKt;
import androidx.compose.runtime.SnapshotStateKt;

import im.app.ui.components.Toasts;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * 媒体播放状态：准备/失败/播放、进度与视频尺寸；通话中不允许播放。
 */
public final class Playback {
    /**
     * May be null; play and seekTo do nothing until it is set and prepared.
     */
    public MediaPlayer player;

    /**
     * Owned here: attach releases the previous Surface before replacing it.
     */
    public Surface surface;

    public final Function1 setSource;

    /**
     * These states use NeverEqualPolicy, so every set notifies readers even when the value is
     * unchanged.
     */
    public final MutableState<Boolean> prepared$delegate = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.neverEqualPolicy());

    public final MutableState<Boolean> failed$delegate = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.neverEqualPolicy());

    public final MutableState<Boolean> playing$delegate = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.neverEqualPolicy());

    public final MutableLongState positionMs$delegate = SnapshotLongStateKt.mutableLongStateOf(0L);

    public final MutableLongState durationMs$delegate = SnapshotLongStateKt.mutableLongStateOf(0L);

    public final MutableIntState videoWidth$delegate = SnapshotIntStateKt.mutableIntStateOf(0);

    public final MutableIntState videoHeight$delegate = SnapshotIntStateKt.mutableIntStateOf(0);

    public final boolean loop;

    public final boolean autoPlay;

    public final Function0 inCall;

    public final Function0 stopAudio;

    public Playback(Function1 setSource, boolean loop, boolean autoPlay, Function0 stopAudio, Function0 inCall) {
        this.setSource = setSource;
        this.loop = loop;
        this.autoPlay = autoPlay;
        this.stopAudio = stopAudio;
        this.inCall = inCall;
    }

    public final boolean getPrepared() {
        return ((Boolean) this.prepared$delegate.getValue()).booleanValue();
    }

    public final boolean getFailed() {
        return ((Boolean) this.failed$delegate.getValue()).booleanValue();
    }

    public final boolean getPlaying() {
        return ((Boolean) this.playing$delegate.getValue()).booleanValue();
    }

    public final void setPlaying(boolean playing) {
        this.playing$delegate.setValue(Boolean.valueOf(playing));
    }

    public final void setPrepared(boolean prepared) {
        this.prepared$delegate.setValue(Boolean.valueOf(prepared));
    }

    public final void setFailed(boolean failed) {
        this.failed$delegate.setValue(Boolean.valueOf(failed));
    }

    public final long getPositionMs() {
        return this.positionMs$delegate.getLongValue();
    }

    public final void setPositionMs(long ms) {
        this.positionMs$delegate.setLongValue(ms);
    }

    public final long getDurationMs() {
        return this.durationMs$delegate.getLongValue();
    }

    public final void setDurationMs(long ms) {
        this.durationMs$delegate.setLongValue(ms);
    }

    public final int getVideoWidth() {
        return this.videoWidth$delegate.getIntValue();
    }

    public final void setVideoWidth(int w) {
        this.videoWidth$delegate.setIntValue(w);
    }

    public final int getVideoHeight() {
        return this.videoHeight$delegate.getIntValue();
    }

    public final void setVideoHeight(int h) {
        this.videoHeight$delegate.setIntValue(h);
    }

    public final void play() {
        MediaPlayer p = this.player;
        if (p != null && getPrepared()) {
            // While in a call, playback is blocked with a toast; the wording mentions video when a
            // positive video width has been reported and is generic otherwise.
            boolean inCall = ((Boolean) this.inCall.invoke()).booleanValue();
            if (inCall) {
                boolean z = this.videoWidth$delegate.getIntValue() > 0;
                Toasts.INSTANCE.show(z ? "通话中无法播放视频" : "通话中无法播放");
                return;
            }
            // stopAudio runs before start, even if start then fails.
            this.stopAudio.invoke();
            // 已播放到结尾时从头开始
            if (this.durationMs$delegate.getLongValue() > 0 && this.positionMs$delegate.getLongValue() >= this.durationMs$delegate.getLongValue()) {
                // The duration > 0 guard keeps an unknown duration of 0 from counting as the end;
                // at 30000 of 30000 ms it seeks to 0 first. A failed seek is ignored and start
                // still runs.
                try {
                    p.seekTo(0);
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
            Object result;
            try {
                p.start();
                result = Unit.INSTANCE;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            // playing turns true only if start did not throw, so a failed start leaves the state
            // unchanged.
            if (!(result instanceof Result.Failure)) {
                setPlaying(true);
            }
        }
    }

    public final void seekTo(long posMs) {
        MediaPlayer p = this.player;
        if (p == null || !getPrepared()) return;

        long duration = this.durationMs$delegate.getLongValue();
        // A negative duration counts as 0; with a duration of 60000, a request for 75000 clamps to
        // 60000 and -5 clamps to 0.
        long upper = duration >= 0 ? duration : 0L;
        long safe = RangesKt.coerceIn(posMs, 0L, upper);
        try {
            p.seekTo((int) safe);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // The position state takes the clamped value even when the player's seek threw.
        this.positionMs$delegate.setLongValue(safe);
    }

    /** 绑定/解绑画面承载：释放旧 Surface，按新的 SurfaceTexture 建 Surface 并交给播放器。 */
    public final void attach$app_release(SurfaceTexture texture) {
        Surface newSurface;
        Surface old = this.surface;
        // The old surface is released before a new one is built; a null texture detaches video by
        // passing null to setSurface.
        if (old != null) old.release();
        if (texture != null) {
            newSurface = new Surface(texture);
        } else {
            newSurface = null;
        }
        Surface s = newSurface;
        this.surface = s;

        try {
            MediaPlayer p = this.player;
            if (p != null) p.setSurface(s);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
