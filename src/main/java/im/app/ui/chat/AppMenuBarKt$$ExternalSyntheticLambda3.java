/*
 * A Function2 that recomposes one of two composables with the same captured list and Function1.
 * $r8$classId 0 calls AppMenuBarKt.AppMenuBar, and any other value calls
 * WorkbenchScreenKt.AnnouncementCarouselBlock.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import im.app.ui.workbench.WorkbenchScreenKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class AppMenuBarKt$$ExternalSyntheticLambda3 implements Function2 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ List f$0;
    public final /* synthetic */ Function1 f$1;

    /**
     * The last int picks the body; the list and callback are stored as given.
     */
    public AppMenuBarKt$$ExternalSyntheticLambda3(List list, Function1 function1, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = list;
        this.f$1 = function1;
    }

    public final Object invoke(Object obj, Object obj2) {
        int classId = this.$r8$classId;
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).getClass();
        switch (classId) {
            case 0: {
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(1);
                AppMenuBarKt.AppMenuBar(this.f$0, this.f$1, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            default: {
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(1);
                WorkbenchScreenKt.AnnouncementCarouselBlock(this.f$0, this.f$1, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
