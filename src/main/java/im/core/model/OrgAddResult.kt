/*
 * Callers can match on the result with a `when` that covers both outcomes without an else branch.
 */
package im.core.model

/** 添加成员的结果：直接建成成员，或号码已有账号而发出加入邀请。 */
sealed interface OrgAddResult {
    data class Created(val user: OrgAdminUser) : OrgAddResult
    data class Invited(val invite: OrgJoinInvite) : OrgAddResult
}
