/*
 * Wraps the org-member picker options with a deferred built uncompleted for this request alone, so
 * answers from different picks never share one slot.
 */
package im.app.ui.container;

import im.core.jsapi.OrgMemberChoice;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import im.core.presentation.OrgSelection;

/** The pick awaiting the org-member picker, and the user's selection. */
public final class OrgMemberPickRequest {
    public final OrgMemberChoice.Options options;
    public final CompletableDeferred<OrgSelection> result;

    public OrgMemberPickRequest(OrgMemberChoice.Options options) {
        this.options = options;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
