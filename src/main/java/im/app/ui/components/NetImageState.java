/*
 * Holds load state for an image model. attempt and failed are snapshot states, while app and model
 * are plain fields that must be set before retry can act.
 */
package im.app.ui.components;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotStateKt;

import im.app.ImApplication;
import im.app.media.AttachmentImage;
import im.core.sync.FileSigner;

import kotlin.ResultKt;

/**
 * [NetImage] 的加载状态。 [attempt] 是重试计数：每次 [retry] +1。
 */
public final class NetImageState {
    public ImApplication app;
    public Object model;
    public final MutableIntState attempt$delegate = (MutableIntState) SnapshotIntStateKt.mutableIntStateOf(0);
    public final MutableState failed$delegate = (MutableState) SnapshotStateKt.mutableStateOf(Boolean.FALSE,
            SnapshotStateKt.neverEqualPolicy());

    public final boolean getFailed() {
        return (Boolean) failed$delegate.getValue();
    }

    public final void setFailed(boolean failed) {
        failed$delegate.setValue(failed);
    }

    public final int getAttempt() {
        return attempt$delegate.getIntValue();
    }

    /**
     * Does nothing when model is null: failed stays as it is and attempt does not advance.
     * Otherwise it clears failed and bumps attempt, for example from 2 to 3. Signature
     * invalidation runs first, and only for an AttachmentImage.
     */
    public final void retry() {
        Object model = this.model;
        if (model != null) {
            AttachmentImage image;
            if (model instanceof AttachmentImage) {
                image = (AttachmentImage) model;
            } else {
                image = null;
            }
            if (image != null) {
                // 作废该地址的签名，重试时重新签
                try {
                    ImApplication app = this.app;
                    if (app != null) {
                        FileSigner signer = app.getGraph().fileSigner();
                        // A null app or signer only skips invalidation; the reset below still
                        // runs.
                        if (signer != null) {
                            signer.invalidate(image.getUrl());
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable from the signer lookup or invalidation is caught and its
                    // failure result discarded, so retry always reaches the reset.
                    ResultKt.createFailure(e);
                }
            }
            failed$delegate.setValue(Boolean.FALSE);
            MutableIntState state = attempt$delegate;
            state.setIntValue(state.getIntValue() + 1);
        }
    }
}
