/*
 * Holds only a fresh uncompleted deferred that receives this request's answer.
 */
package im.app.ui.container;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public final class VideoSourceRequest {
    public final CompletableDeferred<Boolean> result;

    public VideoSourceRequest() {
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
