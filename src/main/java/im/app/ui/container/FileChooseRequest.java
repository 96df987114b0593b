/*
 * Pairs the page's file plan with a deferred created uncompleted for each request, so each dialog
 * has its own answer slot and that slot completes once.
 */
package im.app.ui.container;

import im.core.jsapi.WebCapabilities;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import android.net.Uri;
import java.util.List;

/** The pick dialog awaiting the user's choice. `plan` is what the page asked for; `result` receives the choice. */
public final class FileChooseRequest {
    public final WebCapabilities.FilePlan plan;
    public final CompletableDeferred<List<Uri>> result;

    public FileChooseRequest(WebCapabilities.FilePlan plan) {
        this.plan = plan;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
