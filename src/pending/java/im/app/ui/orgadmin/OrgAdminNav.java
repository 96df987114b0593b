/*
 * Immutable set of eight navigation callbacks for the org-admin screens. They cover adding,
 * editing and viewing members, departments, departed members, invites, admins and roles.
 */
package im.app.ui.orgadmin;

import im.app.MainActivityKt$$ExternalSyntheticLambda12;
import im.app.MainActivityKt$$ExternalSyntheticLambda13;

/**
 * 通讯录管理导航：成员新增/编辑/详情、部门、离职、邀请、管理员与角色各入口。
 */
public final class OrgAdminNav {
    /**
     * addMember, editMember, member, dept and role share one callback type, while left, invites
     * and admins share another, so entries cannot be swapped across the two groups.
     */
    public final MainActivityKt$$ExternalSyntheticLambda12 addMember;

    public final MainActivityKt$$ExternalSyntheticLambda12 editMember;

    public final MainActivityKt$$ExternalSyntheticLambda12 member;

    public final MainActivityKt$$ExternalSyntheticLambda12 dept;

    public final MainActivityKt$$ExternalSyntheticLambda13 left;

    public final MainActivityKt$$ExternalSyntheticLambda13 invites;

    public final MainActivityKt$$ExternalSyntheticLambda13 admins;

    public final MainActivityKt$$ExternalSyntheticLambda12 role;

    /**
     * Parameters are stored in declared order; the two groups are interleaved in the parameter
     * list, so argument order matters.
     */
    public OrgAdminNav(MainActivityKt$$ExternalSyntheticLambda12 addMember, MainActivityKt$$ExternalSyntheticLambda12 editMember, MainActivityKt$$ExternalSyntheticLambda12 member, MainActivityKt$$ExternalSyntheticLambda12 dept, MainActivityKt$$ExternalSyntheticLambda13 left, MainActivityKt$$ExternalSyntheticLambda13 invites, MainActivityKt$$ExternalSyntheticLambda13 admins, MainActivityKt$$ExternalSyntheticLambda12 role) {
        this.addMember = addMember;
        this.editMember = editMember;
        this.member = member;
        this.dept = dept;
        this.left = left;
        this.invites = invites;
        this.admins = admins;
        this.role = role;
    }
}
