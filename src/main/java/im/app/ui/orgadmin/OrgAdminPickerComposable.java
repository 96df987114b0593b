/*
 * Function2 adapter that renders AdminPickHost with the captured session, pick and callback when
 * called with a ComposerImpl as its first argument, and returns Unit.
 */
package im.app.ui.orgadmin;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImplKt;

import im.app.AccountSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OrgAdminPickerComposable implements Function2 {
    public final int classId;
    public final AccountSession session;
    public final AdminPick pick;
    public final Function0 callback;

    /**
     * Only classId, session, pick and callback are stored.
     */
    public OrgAdminPickerComposable(AccountSession session, AdminPick pick, Function0 callback, int changed, int classId) {
        this.classId = classId;
        this.session = session;
        this.pick = pick;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ComposerImpl composer = (ComposerImpl) obj;
        // Both branches make the same call, so any classId gives the same result.
        switch (this.classId) {
            case 0:
                // The changed flags come from the fixed value 385 passed through
                // updateChangedFlags, not from the caller.
                AdminPickHostKt.AdminPickHost(this.session, this.pick, this.callback, composer, RecomposeScopeImplKt.updateChangedFlags(385));
                return Unit.INSTANCE;
            default:
                AdminPickHostKt.AdminPickHost(this.session, this.pick, this.callback, composer, RecomposeScopeImplKt.updateChangedFlags(385));
                return Unit.INSTANCE;
        }
    }
}
