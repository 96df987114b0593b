/*
 * Answers an ExternalAppAsk with a fixed boolean and the captured Context when invoked with no
 * arguments.
 */
package im.app.ui.components;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ExternalAppAskAnswerAction implements Function0 {
    public final int $classId;
    public final ExternalAppAsk $ask;
    public final Context $context;

    public ExternalAppAskAnswerAction(ExternalAppAsk ask, Context context, int classId) {
        this.$classId = classId;
        this.$ask = ask;
        this.$context = context;
    }

    @Override
    public final Object invoke() {
        // classId 0 answers true and returns; every other id leaves the switch and answers false.
        switch (this.$classId) {
            case 0: {
                this.$ask.answer(this.$context, true);
                return Unit.INSTANCE;
            }
            default:
        }
        this.$ask.answer(this.$context, false);
        return Unit.INSTANCE;
    }
}
