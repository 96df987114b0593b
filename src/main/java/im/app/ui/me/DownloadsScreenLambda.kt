/*
 * Implements one Compose callback with two behaviours chosen by classId. Each secondary
 * constructor fills the untyped slots in a fixed order. Mode 0 receives a LazyListScope and, for
 * each download group, emits a header item followed by one row per record. Mode 1 receives an org
 * selection and merges it with the department's existing leaders. It submits a leader patch only
 * when the resulting list differs from the current one.
 */
package im.app.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.media.FilePreviewArgs
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.DeptSettingsUpdate
import im.app.ui.theme.Im
import im.core.model.OrgAdminDept
import im.core.model.OrgDeptPatch
import im.core.model.User
import im.core.presentation.DownloadGroup
import im.core.presentation.OrgManageScope
import im.core.presentation.OrgSelection

import kotlinx.coroutines.CoroutineScope

/** 合并的 lambda：classId=0 构建下载列表，classId=1 保存部门负责人选择。 */
class DownloadsScreenLambda private constructor(
    private val classId: Int,
    private val first: Any?,
    private val id: Long,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
) : Function1<Any?, Unit> {
    /** 下载列表：first 为分组、second 为协程作用域、third 为媒体文件、fourth 为文件预览回调。 */
    constructor(
        groups: List<DownloadGroup>,
        id: Long,
        scope: CoroutineScope,
        files: MediaFiles,
        filePreview: (FilePreviewArgs) -> Unit,
        state: MutableState<*>,
        state1: MutableState<*>,
    ) : this(0, groups, id, scope, files, filePreview, state, state1)

    /** 负责人选择：first 为管理范围、second 为部门、third 为执行器、fourth 为账号、state 为用户表。 */
    constructor(
        scope: OrgManageScope,
        dept: OrgAdminDept,
        users: MutableState<*>,
        runner: AdminRunner,
        session: AccountSession,
        id: Long,
        state1: MutableState<*>,
    ) : this(1, scope, id, dept, runner, session, users, state1)

    /**
     * Any classId other than 0 takes the leader path, so this value also decides which of the
     * casts in each branch hold.
     */
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> buildDownloadList(p1)
            else -> saveLeaders(p1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun saveLeaders(p1: Any?) {
        val selection = p1 as OrgSelection
        val dept = second as OrgAdminDept
        val users =
            state.value as Map<Long, User>
        val scope = first as OrgManageScope
        var picked: List<Long> = selection.users.map { it.userId }
        // A main scope takes the selection as it is. A narrower scope cannot manage every leader,
        // so existing leaders it may not touch must survive the save.
        if (!scope.isMain) {
            // 保留当前管理范围之外、无法改动的原负责人
            val kept = ArrayList<Long>()
            for (leaderId in dept.leaderIds) {
                val user = users[leaderId]
                // A leader absent from the user map counts as out of scope and is kept.
                val outOfScope =
                    if (user != null) !(scope.isMain || scope.inScope(user.mainDeptId)) else true
                if (outOfScope) {
                    kept.add(leaderId)
                }
            }
            val added = ArrayList<Long>()
            for (userId in picked) {
                if (!(kept.contains(userId))) {
                    added.add(userId)
                }
            }
            // Example: leaders [1, 2], user 1 outside the scope, selection [3, 1]. Kept is [1] and
            // added is [3], so the result is [1, 3], with kept leaders first.
            picked = (kept + added).distinct()
        }
        // List equality is order-sensitive, so the same leaders in a different order still trigger
        // a save.
        if (picked != dept.leaderIds) {
            val patch = OrgDeptPatch(leaderIds = picked)
            DeptSettingsUpdate(third as AdminRunner, fourth as AccountSession, id, state1 as MutableState<Any?>, patch, "已保存")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildDownloadList(p1: Any?) {
        val content = p1 as LazyListScope
        for (group in first as List<DownloadGroup>) {
            // The h- prefix keeps header keys apart from row keys, which are record ids.
            val headerKey = "h-${group.title}"
            content.item(key = headerKey) { DownloadGroupHeader(group) }
            val scope = second as CoroutineScope
            val files = third as MediaFiles
            val filePreview = fourth as (FilePreviewArgs) -> Unit
            // Rows are keyed by record id, so Compose keeps each row's state when items shift.
            content.items(group.items, key = { it.id }) { record ->
                DownloadRow(record, id, group, scope, files, filePreview, state, state1)
            }
        }
    }
}
