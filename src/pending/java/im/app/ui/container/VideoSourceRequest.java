/*
 * Holds only a fresh uncompleted deferred that receives this request's answer.
 */
package im.app.ui.container;

import kotlinx.coroutines.CompletableDeferredImpl;
import kotlinx.coroutines.JobKt;

public final class VideoSourceRequest {
    public final CompletableDeferredImpl result;

    public VideoSourceRequest() {
        this.result = JobKt.CompletableDeferred$default();
    }
}
