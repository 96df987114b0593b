/*
 * Defers one symbol draw. The constructor captures the source string, modifier, rounded shape,
 * load flag, size and changed flags, and invoke replays them into WorkbenchAppsScreenKt.Symbol_3xixttE with the
 * composer passed as the first argument.
 */
package im.app.ui.workbench;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SymbolContent implements Function2 {
    public final /* synthetic */ int $$changed;
    public final /* synthetic */ boolean $didLoad;
    public final /* synthetic */ float $size;
    public final /* synthetic */ String $src;
    public final /* synthetic */ RoundedCornerShape $shape;
    public final /* synthetic */ Modifier $modifier;

    public /* synthetic */ SymbolContent(String str, Modifier modifier, RoundedCornerShape roundedCornerShape, boolean z, float f, int i) {
        this.$src = str;
        this.$modifier = modifier;
        this.$shape = roundedCornerShape;
        this.$didLoad = z;
        this.$size = f;
        this.$$changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Bit 0 is forced on before updateChangedFlags, so captured flags of 6 become 7 and 7
        // stays 7; a first argument that is not a ComposerImpl fails the cast.
        WorkbenchAppsScreenKt.Symbol_3xixttE(this.$src, this.$modifier, this.$shape, this.$didLoad, this.$size, (ComposerImpl) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
