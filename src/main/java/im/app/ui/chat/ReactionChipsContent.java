/*
 * Replays an ReactionsKt.ReactionChips call with the captured items, alignment, react callback and
 * picker callback when invoked with a ComposerImpl. Both switch branches make the identical call,
 * so $classId does not change what is drawn.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;


import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReactionChipsContent implements Function2 {
    public final int $classId;
    public final List $items;
    public final FooterAlign $align;
    public final Function1 $onReact;
    public final Function0 $onPicker;

    /**
     * The changed argument is accepted but not stored, so invoke has no caller mask to forward.
     */
    public ReactionChipsContent(List items, FooterAlign align, Function1 onReact, Function0 onPicker, int changed, int classId) {
        this.$classId = classId;
        this.$items = items;
        this.$align = align;
        this.$onReact = onReact;
        this.$onPicker = onPicker;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.$classId) {
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // The flags are always derived from a constant 1; the invoke argument named
                // changed is ignored.
                int flags = RecomposeScopeImplKt.updateChangedFlags(1);
                ReactionsKt.ReactionChips(this.$items, this.$align, this.$onReact, this.$onPicker, composerImpl, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                int flags = RecomposeScopeImplKt.updateChangedFlags(1);
                ReactionsKt.ReactionChips(this.$items, this.$align, this.$onReact, this.$onPicker, composerImpl, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
