/*
 * Holds one contact-picker request: the limits it was opened with, plus a fresh deferred that
 * stays uncompleted until the picker delivers the user's answer.
 */
package im.app.ui.container;

import java.util.List;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** The pick awaiting the contact picker, and the user's answer. */
public final class ContactPickRequest {
    public final boolean multiple;
    public final int maxCount;
    public final List<Long> deptIds;
    public final List<Long> selectedIds;
    public final CompletableDeferred<List<Long>> result;

    /**
     * The parameter order differs from the field order: maxCount comes first and multiple comes
     * last.
     */
    public ContactPickRequest(int maxCount, List<Long> deptIds, List<Long> selectedIds, boolean multiple) {
        this.multiple = multiple;
        this.maxCount = maxCount;
        this.deptIds = deptIds;
        this.selectedIds = selectedIds;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
