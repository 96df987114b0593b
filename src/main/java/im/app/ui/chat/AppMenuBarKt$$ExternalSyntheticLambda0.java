/*
 * A Function0 that handles a tap on an AppMenuItem. $r8$classId chooses between two bodies: one
 * opens a sub-menu or picks the item, the other sets the shared state false and then picks the
 * item.
 */
package im.app.ui.chat;

import androidx.compose.runtime.MutableState;

import im.core.model.AppMenuItem;

import java.util.Collection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class AppMenuBarKt$$ExternalSyntheticLambda0 implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AppMenuItem f$0;
    public final /* synthetic */ Function1 f$1;
    public final /* synthetic */ MutableState f$2;

    /**
     * This argument order selects body 0.
     */
    public AppMenuBarKt$$ExternalSyntheticLambda0(AppMenuItem appMenuItem, Function1 function1, MutableState mutableState) {
        this.$r8$classId = 0;
        this.f$0 = appMenuItem;
        this.f$1 = function1;
        this.f$2 = mutableState;
    }

    /**
     * Takes the same fields as the first constructor; only the swapped first two arguments select
     * body 1.
     */
    public AppMenuBarKt$$ExternalSyntheticLambda0(Function1 function1, AppMenuItem appMenuItem, MutableState mutableState) {
        this.$r8$classId = 1;
        this.f$1 = function1;
        this.f$0 = appMenuItem;
        this.f$2 = mutableState;
    }

    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                // Items with sub-items open their sub-menu instead of being picked.
                if (!((Collection) this.f$0.getSubItems()).isEmpty()) {
                    this.f$2.setValue(Boolean.TRUE);
                } else {
                    this.f$1.invoke(this.f$0);
                }
                return Unit.INSTANCE;
            default:
                // The state is set false before the callback runs, so the callback already sees it
                // false.
                this.f$2.setValue(Boolean.FALSE);
                this.f$1.invoke(this.f$0);
                return Unit.INSTANCE;
        }
    }
}
