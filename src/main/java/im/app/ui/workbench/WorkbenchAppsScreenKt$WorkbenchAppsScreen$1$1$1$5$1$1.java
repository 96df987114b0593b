/*
 * Wraps a no-argument click callback that opens one workbench app through the captured openApp
 * function.
 */
package im.app.ui.workbench;

import im.core.model.WorkbenchApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class WorkbenchAppsScreenKt$WorkbenchAppsScreen$1$1$1$5$1$1 implements Function0 {
    // Selects the merged lambda body; both bodies open the app.
    public final /* synthetic */ int classId;
    public final /* synthetic */ WorkbenchApp $app;
    public final /* synthetic */ Function1 $openApp;

    /**
     * classId comes from the last argument, and openApp and app are captured once and never
     * replaced.
     */
    public /* synthetic */ WorkbenchAppsScreenKt$WorkbenchAppsScreen$1$1$1$5$1$1(Function1 function1, WorkbenchApp workbenchApp, int i) {
        this.classId = i;
        this.$openApp = function1;
        this.$app = workbenchApp;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // Only the app's appId reaches openApp; whatever openApp returns is dropped, and
                // invoke always yields Unit.
                this.$openApp.invoke(this.$app.getAppId());
                return Unit.INSTANCE;
            default:
                this.$openApp.invoke(this.$app.getAppId());
                return Unit.INSTANCE;
        }
    }
}
