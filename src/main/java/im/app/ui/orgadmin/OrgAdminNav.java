/*
 * Immutable set of eight navigation callbacks for the org-admin screens. They cover adding,
 * editing and viewing members, departments, departed members, invites, admins and roles.
 */
package im.app.ui.orgadmin;

import im.core.presentation.OrgManageAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 通讯录管理导航：成员新增/编辑/详情、部门、离职、邀请、管理员与角色各入口。
 */
public final class OrgAdminNav {
    /**
     * addMember, editMember, member, dept and role share one callback type, while left, invites
     * and admins share another, so entries cannot be swapped across the two groups.
     */
    public final Function1<Long, Unit> addMember;

    public final Function1<Long, Unit> editMember;

    public final Function1<Long, Unit> member;

    public final Function1<Long, Unit> dept;

    public final Function0<Unit> left;

    public final Function0<Unit> invites;

    public final Function0<Unit> admins;

    public final Function1<Long, Unit> role;

    /**
     * Parameters are stored in declared order; the two groups are interleaved in the parameter
     * list, so argument order matters.
     */
    public OrgAdminNav(Function1<Long, Unit> addMember, Function1<Long, Unit> editMember, Function1<Long, Unit> member, Function1<Long, Unit> dept, Function0<Unit> left, Function0<Unit> invites, Function0<Unit> admins, Function1<Long, Unit> role) {
        this.addMember = addMember;
        this.editMember = editMember;
        this.member = member;
        this.dept = dept;
        this.left = left;
        this.invites = invites;
        this.admins = admins;
        this.role = role;
    }

    /**
     * Opens the page of an org-panel action for department [deptId] (null for the whole org); the
     * new-department actions are handled by the panel itself.
     */
    public final void open(OrgManageAction action, Long deptId) {
        long dept = deptId == null ? 0L : deptId;
        switch (action) {
            case ADD_MEMBER: addMember.invoke(dept); break;
            case DEPT_SETTINGS: this.dept.invoke(dept); break;
            case LEFT_MEMBERS: left.invoke(); break;
            case INVITES: invites.invoke(); break;
            case ADMINS: admins.invoke(); break;
            default: break;
        }
    }
}
