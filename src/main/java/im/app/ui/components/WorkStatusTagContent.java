/*
 * Replays a StretchKt.WorkStatusTag_6a0pyJM call for a captured status and size when invoked with
 * a ComposerImpl. Both branches are identical. Unlike the chat holder, this one always passes the
 * empty Modifier companion instead of a captured modifier.
 */
package im.app.ui.components;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import im.core.model.WorkStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class WorkStatusTagContent implements Function2 {
    public final int $classId;
    public final WorkStatus $status;
    public final float $size;
    public final int $$changed;

    /**
     * Keeps the changed mask, unlike the reaction and ask holders, so invoke can forward it.
     */
    public WorkStatusTagContent(WorkStatus status, float size, int changed, int classId) {
        this.$classId = classId;
        this.$status = status;
        this.$size = size;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.$classId) {
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // Sets the lowest bit of the captured mask and passes it through
                // updateChangedFlags; the invoke argument named changed is unused.
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                Modifier.Companion companion = Modifier.Companion;
                StretchKt.WorkStatusTag_6a0pyJM(this.$status, companion, this.$size, composerImpl, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                Modifier.Companion companion = Modifier.Companion;
                StretchKt.WorkStatusTag_6a0pyJM(this.$status, companion, this.$size, composerImpl, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
