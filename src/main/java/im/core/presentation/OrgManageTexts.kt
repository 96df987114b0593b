/*
 * Turns admin-console failures and raw model values into Chinese display text. error() sorts
 * exceptions by type first, then by ApiException code; for code 1000 it parses the trimmed detail,
 * first against TOO_LONG and then against an exact list of messages. The label helpers are plain
 * lookups that fall back to the raw key or a fixed text. deptNameError applies the 1–50 name limit
 * locally, before any request is sent.
 */
package im.core.presentation

import im.core.model.ApiException
import im.core.model.Department
import im.core.model.OrgAdminRole

import java.io.IOException

/** 后台管理的中文友好翻译。 */
object OrgManageTexts {
    /** 接口里的错误（如密码太短、手机号有误）转成给人看的中文。 */
    fun error(e: Exception): String {
        // IOException is checked before anything else, so transport failures never reach the code
        // matching below.
        if (e is IOException) return "网络不可用，请稍后再试"
        if (e !is ApiException) return "操作失败，请稍后再试"
        // Trimming lets a detail with stray whitespace still match TOO_LONG and the exact strings
        // below.
        val raw = e.detail.trim()
        when (e.code) {
            3000 -> return "账号不存在或已离职"
            3001 -> return "部门不存在，可能已被删除"
            // The server's own detail is shown when it is non-blank; an empty detail falls back to
            // the generic permission text.
            3002 -> return raw.ifEmpty { "你没有这项管理权限" }
            2005 -> return "密码至少 8 位，并同时包含字母和数字"
            1004 -> return "操作太频繁，请稍后再试"
            9502 -> return "这条邀请不存在"
            1000 -> {
                // For example, "phone too long (max 20)" becomes "手机号太长了，最多 20 个字", while an
                // unmapped field such as "title" is shown as is.
                TOO_LONG.matchEntire(raw)?.let { m ->
                    val field = when (m.groupValues[1]) {
                        "name" -> "姓名"
                        "phone" -> "手机号"
                        else -> m.groupValues[1]
                    }
                    return "${field}太长了，最多 ${m.groupValues[2]} 个字"
                }
                // This is an exact, case-sensitive match; any detail not listed gets the generic
                // invalid-input text, and the one Chinese entry is passed through unchanged.
                return when (raw) {
                    "name must be 1-50 chars", "invalid name" -> "名称要 1–50 个字"
                    "phone must be 11 digits" -> "请输入 11 位手机号"
                    "invalid role" -> "管理员身份不对"
                    "main_dept_id required" -> "请选择主部门"
                    "invalid dept_ids" -> "管理范围要选 1–20 个部门"
                    "department not empty" -> "部门里还有人或下级部门，不能删除"
                    "department depth exceeds 5" -> "部门最多 5 级"
                    "cannot demote yourself" -> "不能取消自己的主管理员身份"
                    "cannot disable yourself" -> "不能给自己办理离职"
                    "account managed by owner" -> "他的账号还有别的身份，手机号和密码要他本人在 App 里改"
                    "at least one active admin required" -> "企业至少要留一个在职的主管理员"
                    "cannot move department under its own subtree" -> "不能移到它自己的下级部门里"
                    "不能修改自己的管理员身份" -> raw
                    "invalid perms" -> "请至少选一项权限"
                    "invalid leader_ids" -> "负责人要选本企业在职的人，最多 5 个"
                    "phone already exists" -> "这个手机号已经是本企业的成员（离职的人请用「恢复在职」）"
                    "invite not pending" -> "这条邀请已经不是待加入状态了"
                    else -> "填写的内容不符合要求"
                }
            }
            else -> return "操作失败，请稍后再试（${e.code}）"
        }
    }

    /** 权限项的中文名。 */
    fun permLabel(perm: String): String = when (perm) {
        "announce" -> "企业公告"
        "org" -> "人员与部门"
        "drive" -> "云盘"
        else -> perm
    }

    /** 管理员身份的中文名。 */
    fun roleLabel(role: OrgAdminRole): String = when (role) {
        // This when has no else, so adding an OrgAdminRole value stops compilation until a label
        // is added here.
        OrgAdminRole.MAIN -> "主管理员"
        OrgAdminRole.SUB -> "分级管理员"
        OrgAdminRole.NONE -> "不是管理员"
    }

    /** 管理范围名（顿号分隔）。 */
    fun scopeLabel(deptIds: List<Long>, departments: LinkedHashMap<Long, Department>): String =
        deptIds.mapNotNull { departments[it]?.name }.joinToString("、").ifEmpty { "没有管理范围" }

    /** 部门名本地校验（1–50 个字，按码点计）。 */
    fun deptNameError(name: String): String? {
        val v = name.trim()
        return when {
            v.isEmpty() -> "请输入部门名称"
            // Code points are counted after trimming, so an emoji stored as a surrogate pair
            // counts as one character; 51 characters gives the error.
            v.codePointCount(0, v.length) > 50 -> "部门名称不能超过 50 个字"
            else -> null
        }
    }

    /** 接口返回的 "<字段> too long (max <N>)" 提示。 */
    val TOO_LONG = Regex("^(\\w+) too long \\(max (\\d+)\\)$")
}
