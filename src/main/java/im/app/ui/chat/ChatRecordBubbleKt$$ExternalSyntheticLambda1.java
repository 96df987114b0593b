/*
 * A Function2 that recomposes one of two screens with the same three captured Function0 callbacks,
 * passed in capture order. Body 0 calls ChatRecordBubbleKt.ForwardChoiceSheet, and any other id calls
 * MigrateScreensKt.MigrateEntryScreen.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;


import im.app.ui.migrate.MigrateScreensKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class ChatRecordBubbleKt$$ExternalSyntheticLambda1 implements Function2 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Function0 f$0;
    public final /* synthetic */ Function0 f$1;
    public final /* synthetic */ Function0 f$2;

    /**
     * The final int selects the body; the three callbacks keep their argument order.
     */
    public ChatRecordBubbleKt$$ExternalSyntheticLambda1(Function0 function0, Function0 function02, Function0 function03, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = function0;
        this.f$1 = function02;
        this.f$2 = function03;
    }

    public final Object invoke(Object obj, Object obj2) {
        int classId = this.$r8$classId;
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).getClass();
        switch (classId) {
            case 0: {
                // The two bodies pass different arguments to updateChangedFlags: 7 here and 1
                // below.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(7);
                ChatRecordBubbleKt.ForwardChoiceSheet(this.f$0, this.f$1, this.f$2, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            default: {
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(1);
                MigrateScreensKt.MigrateEntryScreen(this.f$0, this.f$1, this.f$2, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
