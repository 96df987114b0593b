/*
 * Replays a StretchKt.ExternalAppAskHost call for the captured ask when invoked with a
 * ComposerImpl. Both switch branches are identical, so $classId has no effect on the result.
 */
package im.app.ui.components;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ExternalAppAskHostContent implements Function2 {
    public final int $classId;
    public final ExternalAppAsk $ask;

    /**
     * The changed argument is dropped and not stored.
     */
    public ExternalAppAskHostContent(ExternalAppAsk ask, int changed, int classId) {
        this.$classId = classId;
        this.$ask = ask;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.$classId) {
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // The flags always come from a constant 1, never from the invoke argument named
                // changed.
                int flags = RecomposeScopeImplKt.updateChangedFlags(1);
                StretchKt.ExternalAppAskHost(this.$ask, composerImpl, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                int flags = RecomposeScopeImplKt.updateChangedFlags(1);
                StretchKt.ExternalAppAskHost(this.$ask, composerImpl, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
