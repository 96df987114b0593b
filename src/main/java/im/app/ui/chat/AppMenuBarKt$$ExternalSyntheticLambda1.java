/*
 * A Function0 that writes one value into a single captured MutableState. The int given at
 * construction chooses the write: false, true, null, a toggle, an increment or InputPanel.NONE.
 */
package im.app.ui.chat;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.text.TextStyle;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class AppMenuBarKt$$ExternalSyntheticLambda1 implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MutableState f$0;

    /**
     * Ids 0 to 28 have their own cases; any other id falls to default and writes true.
     */
    public AppMenuBarKt$$ExternalSyntheticLambda1(MutableState mutableState, int i) {
        this.$r8$classId = i;
        this.f$0 = mutableState;
    }

    /**
     * Every branch makes a single write and returns Unit.INSTANCE. Only the toggle and the
     * increment read the current value first.
     */
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState state = this.f$0;
        // Writes false for 0, 2, 6, 12, 17, 18 and 26; true for 1, 3, 5, 10, 11, 15 and 16; null
        // for 8, 9, 13, 14, 19, 21 to 25, 27 and 28.
        switch (this.$r8$classId) {
            case 0:
                state.setValue(Boolean.FALSE);
                return unit;
            case 1:
                state.setValue(Boolean.TRUE);
                return unit;
            case 2:
                state.setValue(Boolean.FALSE);
                return unit;
            case 3:
                state.setValue(Boolean.TRUE);
                return unit;
            case 4:
                // The state must hold a Boolean, because a null value fails on unboxing. Example:
                // true becomes false.
                state.setValue(!(Boolean) state.getValue());
                return unit;
            case 5:
                state.setValue(Boolean.TRUE);
                return unit;
            case 6:
                state.setValue(Boolean.FALSE);
                return unit;
            case 7:
                // The state must hold a Number. Example: 2 becomes 3, and Integer.MAX_VALUE wraps
                // to Integer.MIN_VALUE.
                state.setValue(((Number) state.getValue()).intValue() + 1);
                return unit;
            case 8:
                state.setValue(null);
                return unit;
            case 9:
                state.setValue(null);
                return unit;
            case 10:
                state.setValue(Boolean.TRUE);
                return unit;
            case 11:
                state.setValue(Boolean.TRUE);
                return unit;
            case 12:
                state.setValue(Boolean.FALSE);
                return unit;
            case 13:
                state.setValue(null);
                return unit;
            case 14:
                state.setValue(null);
                return unit;
            case 15:
                state.setValue(Boolean.TRUE);
                return unit;
            case 16:
                state.setValue(Boolean.TRUE);
                return unit;
            case 17:
                state.setValue(Boolean.FALSE);
                return unit;
            case 18:
                state.setValue(Boolean.FALSE);
                return unit;
            case 19:
                state.setValue(null);
                return unit;
            case 20:
                // This is the only case that writes an InputPanel value rather than a Boolean or
                // null.
                state.setValue(InputPanel.NONE);
                return unit;
            case 21:
                state.setValue(null);
                return unit;
            case 22:
                state.setValue(null);
                return unit;
            case 23:
                state.setValue(null);
                return unit;
            case 24:
                state.setValue(null);
                return unit;
            case 25:
                state.setValue(null);
                return unit;
            case 26:
                state.setValue(Boolean.FALSE);
                return unit;
            case 27:
                state.setValue(null);
                return unit;
            case 28:
                state.setValue(null);
                return unit;
            default:
                state.setValue(Boolean.TRUE);
                return unit;
        }
    }
}
