/*
 * visible starts true and touchedAt starts at 0; touch writes only touchedAt.
 */
package im.app.ui.chat;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.SnapshotLongStateKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;

/** 视频控件的显隐状态与最近一次触碰时间。 */
public final class VideoControls {
    public final MutableState visible$delegate = SnapshotStateKt.mutableStateOf(Boolean.TRUE,
            SnapshotStateKt.neverEqualPolicy());
    public final MutableLongState touchedAt$delegate = SnapshotLongStateKt.mutableLongStateOf(0L);

    public final boolean getVisible() {
        return (Boolean) visible$delegate.getValue();
    }

    public final void setVisible(boolean visible) {
        visible$delegate.setValue(visible);
    }

    /** A tap on the video page: hidden controls show and count as touched, shown ones hide. */
    public final void showOrToggle() {
        boolean show = !getVisible();
        setVisible(show);
        if (show) touch();
    }

    public final void touch() {
        // nanoTime has no fixed origin, so a stored value is meaningful only when compared with
        // another nanoTime reading.
        long now = System.nanoTime();
        touchedAt$delegate.setLongValue(now);
    }
}
