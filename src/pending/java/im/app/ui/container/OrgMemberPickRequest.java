/*
 * Wraps the org-member picker options with a deferred built uncompleted for this request alone, so
 * answers from different picks never share one slot.
 */
package im.app.ui.container;

import im.core.jsapi.OrgMemberChoice$Options;

import kotlinx.coroutines.CompletableDeferredImpl;
import kotlinx.coroutines.JobKt;

/** The pick awaiting the org-member picker, and the user's selection. */
public final class OrgMemberPickRequest {
    public final OrgMemberChoice$Options options;
    public final CompletableDeferredImpl result;

    public OrgMemberPickRequest(OrgMemberChoice$Options options) {
        this.options = options;
        this.result = JobKt.CompletableDeferred$default();
    }
}
