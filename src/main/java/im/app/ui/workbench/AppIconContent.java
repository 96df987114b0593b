/*
 * Captures the arguments of one app icon draw and replays them later as a two-argument function.
 * The constructor stores the app, size, modifier, load flag and $$default in final fields, and
 * each invoke forwards them unchanged to WorkbenchAppsScreenKt.AppIcon_EUb7tLY.
 */
package im.app.ui.workbench;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import im.core.model.WorkbenchApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AppIconContent implements Function2 {
    // Selects the merged lambda body; both bodies draw the same icon.
    public final /* synthetic */ int classId;
    public final /* synthetic */ int $$default;
    public final /* synthetic */ WorkbenchApp $app;
    public final /* synthetic */ boolean $didLoad;
    public final /* synthetic */ Modifier $modifier;
    public final /* synthetic */ float $size;

    /**
     * classId is taken from the last argument, and every field is final, so one instance always
     * draws with the same values.
     */
    public /* synthetic */ AppIconContent(WorkbenchApp workbenchApp, float f, Modifier modifier, boolean z, int i, int i2, int i3) {
        this.classId = i3;
        this.$app = workbenchApp;
        this.$size = f;
        this.$modifier = modifier;
        this.$didLoad = z;
        this.$$default = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                // The first argument must be a ComposerImpl or the cast throws, and the changed
                // flags are always the constant 49 rather than a captured value.
                WorkbenchAppsScreenKt.AppIcon_EUb7tLY(this.$app, this.$size, this.$modifier, this.$didLoad, (ComposerImpl) obj, RecomposeScopeImplKt.updateChangedFlags(49), this.$$default);
                return Unit.INSTANCE;
            default:
                WorkbenchAppsScreenKt.AppIcon_EUb7tLY(this.$app, this.$size, this.$modifier, this.$didLoad, (ComposerImpl) obj, RecomposeScopeImplKt.updateChangedFlags(49), this.$$default);
                return Unit.INSTANCE;
        }
    }
}
