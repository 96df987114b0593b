/*
 * Carries a video pick: whether to use the camera, a duration cap in seconds, the output pair, and
 * a fresh uncompleted deferred for the outcome.
 */
package im.app.ui.container;

import android.net.Uri;
import java.io.File;
import kotlin.Pair;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public final class VideoPickRequest {
    public final boolean camera;
    public final int maxDurationSec;
    public final Pair<File, Uri> output;
    public final CompletableDeferred<VideoPickResult> result;

    public VideoPickRequest(boolean camera, int maxDurationSec, Pair<File, Uri> output) {
        this.camera = camera;
        this.maxDurationSec = maxDurationSec;
        this.output = output;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
