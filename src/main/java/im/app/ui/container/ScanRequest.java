/*
 * Holds the allowed scan types together with a deferred created uncompleted for this scan session
 * alone.
 */
package im.app.ui.container;

import java.util.List;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** A scan session. `types` narrows what may resolve; `result` receives the scan. */
public final class ScanRequest {
    public final List<String> types;
    public final CompletableDeferred<ScanResult> result;

    public ScanRequest(List<String> types) {
        this.types = types;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
