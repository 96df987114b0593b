/*
 * Parameters for the admin member picker: a request built from the options, a depts-only flag, a
 * department-enabled callback and a picked callback.
 */
package im.app.ui.orgadmin;

import im.app.ui.container.OrgMemberPickRequest;
import im.core.jsapi.OrgMemberChoice;

import kotlin.jvm.functions.Function1;

/**
 * 管理端选人参数：选人请求、仅选部门、部门是否可选的判断与选定回调。
 */
public final class AdminPick {
    public final OrgMemberPickRequest request;

    public final boolean deptsOnly;

    public final Function1 deptEnabled;

    public final Function1 onPicked;

    public AdminPick(OrgMemberChoice.Options options, boolean deptsOnly, Function1 deptEnabled, Function1 onPicked) {
        this.deptsOnly = deptsOnly;
        this.deptEnabled = deptEnabled;
        this.onPicked = onPicked;
        // request is created here from options, so callers pass options rather than a ready
        // request.
        this.request = new OrgMemberPickRequest(options);
    }
}
