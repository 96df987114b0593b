/*
 * Turns drive data into display strings: role labels, row meta lines, space names, timestamps,
 * error hints and usage lines, plus the small types that menus and conflict handling pass around.
 * Everything is stateless. Sizes go through CardUi.format and times render in one fixed zone, so
 * output does not depend on the device.
 */
package im.core.presentation

import im.core.protocol.DriveSpace
import im.core.protocol.DriveSpacesResp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 角色标签 / 卡片文案 / 时间 / 用量 / 更多菜单 / 错误提示（纯展示）*/
object DriveUi {
    /** 角色显示名。 */
    fun roleName(role: Int): String = when (role) {
        1 -> "仅预览"
        2 -> "可下载"
        3 -> "可上传"
        4 -> "可编辑"
        5 -> "可管理"
        else -> ""
    }

    /**
     * 行尾信息条。按出现顺序 join，任一段缺则跳过；例（文件）：`26 KB · 10分钟前 · 张三 · 张三分享`。
     *
     * @param isFolder 目录不显示大小与更新者
     * @param sharedByName 分享者昵称；空串跳过
     */
    fun rowMeta(
        isFolder: Boolean,
        sizeBytes: Long,
        updatedAt: Long,
        updatedByName: String,
        nowMs: Long,
        sharedByName: String,
    ): String {
        val parts = ArrayList<String>()
        if (!isFolder) {
            // Files always get a size segment, even for zero bytes; folders never do.
            parts += CardUi.format(sizeBytes)
        }
        // time returns an empty string for a non-positive timestamp, which is then skipped. For
        // example, a folder with updatedAt 0 and no sharer yields an empty meta line.
        val t = time(updatedAt, nowMs)
        if (t.isNotEmpty()) parts += t
        if (!isFolder && updatedByName.isNotEmpty()) parts += updatedByName
        if (sharedByName.isNotEmpty()) parts += "${sharedByName}分享"
        return parts.joinToString(" · ")
    }

    /** 空间显示名：知识库 / 企业空间用固定文案，个人空间或无名时为「我的空间」。 */
    fun spaceName(kind: Int, name: String): String = when (kind) {
        4 -> "企业知识库"
        5 -> "企业空间"
        1 -> "我的空间"
        else -> name.ifEmpty { "我的空间" }
    }

    /** 当年「M月d日 HH:mm」，跨年补「yyyy年」 */
    fun time(epochMs: Long, nowMs: Long): String {
        if (epochMs <= 0) return ""
        val d = Instant.ofEpochMilli(epochMs).atZone(ZONE)
        val n = Instant.ofEpochMilli(nowMs).atZone(ZONE)
        // Years are compared in ZONE, so the year prefix appears only when the timestamp and now
        // fall in different calendar years there.
        val f = if (d.year == n.year) MD_HM else YMD_HM
        return f.format(d)
    }

    /**
     * 接口错误码→简短中文提示；未登记的码返回「操作失败，请稍后再试（码）」。
     * [scope] 为 "tenant" 时 19003 提示企业云盘容量不足，否则通用「空间容量不足」。
     */
    fun errorHint(code: Int, scope: String): String = when (code) {
        19000 -> "企业未开通云盘"
        19001 -> "文件不存在或没有权限"
        19002 -> "没有权限"
        // Only the exact scope "tenant" selects the company wording; any other value, including an
        // empty one, gets the generic hint.
        19003 -> if (scope == "tenant") "企业云盘容量不足，请联系管理员" else "空间容量不足"
        19004 -> "文件太多，请分批操作"
        19005 -> "该空间已解散，只能查看"
        19006 -> "已有同名文件"
        17003 -> "文件已失效或无权查看"
        6003 -> "文件已过期或已被清理"
        1004 -> "操作太频繁，请稍后再试"
        6001 -> "不支持上传这类文件"
        6000 -> "文件超过 2 GB，不能上传"
        -1 -> "网络不可用，请稍后再试"
        -2 -> "源文件已被删除或移动"
        else -> "操作失败，请稍后再试（$code）"
    }

    /** 可选的根空间：角色不低于 [minRole] 且 status 为 1，名字换成显示名。 */
    fun pickRoots(s: DriveSpacesResp, minRole: Int): ArrayList<DriveSpace> {
        // Drops spaces below minRole or with a status other than 1, and keeps the order of s.all.
        val roots = s.getAll().filter { it.role >= minRole && it.status == 1 }
        return roots.mapTo(ArrayList(roots.size)) {
            // Builds a copy whose name is replaced by the display name; every other field passes
            // through unchanged.
            DriveSpace(it.spaceId, it.kind, spaceName(it.kind, it.name), it.rootId, it.role, it.quota, it.used, it.status)
        }
    }

    enum class Action { OPEN, SEND, DOWNLOAD, SHARE, RENAME, MOVE, COPY, VERSIONS, ACL, CHANGES, DELETE }

    /** 选中集合下还能做的批量操作。bool 字段 = 是否显示该按钮。 */
    data class Bulk(val download: Boolean, val send: Boolean, val move: Boolean, val copy: Boolean, val delete: Boolean)

    /** 单项菜单的判定输入：是否目录、角色、是否自己创建。 */
    data class Pick(val isFolder: Boolean, val role: Int, val createdBySelf: Boolean)

    /**
     * 同名冲突处理：版本更新 / 重命名 / 跳过。
     * [wire] 为请求里的取值，SKIP 为空串。
     */
    enum class Conflict(val wire: String) { VERSION("version"), RENAME("rename"), SKIP("") }

    /** 云盘首页顶区：主空间、知识库与团队空间。 */
    data class Home(val main: DriveSpace, val corp: Boolean, val title: String, val meta: String, val shared: Boolean, val kb: DriveSpace?, val teams: List<DriveSpace>?)

    /** 可选角色，由低到高。 */
    val ROLES = listOf(1, 2, 3, 4, 5)

    /**
     * A fixed zone, so the same epoch renders identically on every device.
     */
    val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    val MD_HM: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")
    val YMD_HM: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

    /** 已用量一行：带配额「已用 A / B」，不限额只显「已用 A」。 */
    fun usage(used: Long, quota: Long): String {
        val u = CardUi.format(used)
        /**
         * A quota of zero or less counts as unlimited and omits the slash part.
         */
        return if (quota > 0) "已用 $u / ${CardUi.format(quota)}" else "已用 $u"
    }
}
