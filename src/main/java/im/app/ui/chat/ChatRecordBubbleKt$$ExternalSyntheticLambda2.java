/*
 * A Function2 that captures every argument of ChatRecordBubbleKt.ChatRecordCard__jt2gSs and replays the call
 * with the supplied composer. The record content, flag, modifier and float are forwarded in
 * captured order.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;


import im.core.protocol.ChatRecordContent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class ChatRecordBubbleKt$$ExternalSyntheticLambda2 implements Function2 {
    public final /* synthetic */ ChatRecordContent f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Modifier f$2;
    public final /* synthetic */ float f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;

    public ChatRecordBubbleKt$$ExternalSyntheticLambda2(ChatRecordContent chatRecordContent, boolean z, Modifier modifier, float f, int i, int i2) {
        this.f$0 = chatRecordContent;
        this.f$1 = z;
        this.f$2 = modifier;
        this.f$3 = f;
        this.f$4 = i;
        this.f$5 = i2;
    }

    public final Object invoke(Object obj, Object obj2) {
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).getClass();
        // Only the captured f$4 goes through updateChangedFlags, after 1 is OR-ed in; f$5 passes
        // unchanged as the last argument.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.f$4 | 1);
        ChatRecordBubbleKt.ChatRecordCard__jt2gSs(this.f$0, this.f$1, this.f$2, this.f$3, composer, updateChangedFlags, this.f$5);
        return Unit.INSTANCE;
    }
}
