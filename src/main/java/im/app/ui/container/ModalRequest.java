/*
 * Bundles a dialog's texts and cancel flag with a deferred that starts uncompleted for each
 * request, so the requester gets nothing until the dialog completes it.
 */
package im.app.ui.container;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** The dialog awaiting the user; `result` receives the user's answer. */
public final class ModalRequest {
    public final String title;
    public final String content;
    public final String confirmText;
    public final String cancelText;
    public final boolean showCancel;
    public final CompletableDeferred<Boolean> result;

    /**
     * The argument order is title, then showCancel, then the three texts, which is not the field
     * order.
     */
    public ModalRequest(String title, boolean showCancel, String content, String confirmText, String cancelText) {
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.showCancel = showCancel;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
