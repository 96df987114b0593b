/*
 * Pure helpers that turn identity data into display text: tenant-number validation and spacing,
 * identity labels with fallbacks, and notices for lost or banned identities. tenantNoLine builds
 * on tenantNoSpaced, so both share one format check.
 */
package im.core.presentation

import java.time.Instant
import java.time.ZoneId

/**
 * 身份切换的纯逻辑——登录页与界面共用，"怎么描述一个身份"只有一处口径。
 *
 * 判定与文案都是纯计算，测试直接调，不牵 Compose。
 */
object Identities {

    /** 企业编号的固定格式：3 个大写字母 + 10 位数字。 */
    val TENANT_NO_FORMAT = Regex("[A-Z]{3}[0-9]{10}")

    /**
     * 把企业编号排成好读的 `ABC 000 000 0001`。
     *
     * 裁掉两端空白后不符合 [TENANT_NO_FORMAT] 就返回 null。
     */
    fun tenantNoSpaced(tenantNo: String): String? {
        val no = tenantNo.trim()
        if (!TENANT_NO_FORMAT.matches(no)) return null
        // The regex guarantees 13 characters, so "ABC0000000001" safely splits into "ABC", "000",
        // "000" and "0001".
        return "${no.substring(0, 3)} ${no.substring(3, 6)} ${no.substring(6, 9)} ${no.substring(9)}"
    }

    /**
     * 身份页那一行「企业编号 …」。
     *
     * 只有 [kind] 为 1 或 2 且编号格式正确时才有，否则为 null。
     */
    fun tenantNoLine(kind: Int, tenantNo: String): String? {
        if (kind !in 1..2) return null
        return tenantNoSpaced(tenantNo)?.let { "企业编号 $it" }
    }

    /**
     * 一个身份的显示名：[kind] 为 3 时是本人名字（空则「我」），其余是企业名（空则「企业」）。
     */
    fun label(kind: Int, tenantName: String, name: String): String =
        if (kind == 3) nameOr(name, fallback = "我") else nameOr(tenantName, fallback = "企业")

    /** 空就回落——名字为空时宁可显示个笼统的身份。 */
    private fun nameOr(name: String, fallback: String): String =
        name.trim().ifEmpty { fallback }

    /**
     * 服务端说这个身份已经没了，给用户看的话。
     */
    fun lostNotice(cause: IdentityLoss, tenantName: String): String {
        val enterprise = tenantName.trim()
        return when (cause) {
            // A blank tenant name falls back to a generic phrase instead of empty quotes.
            IdentityLoss.LEFT ->
                if (enterprise.isEmpty()) "你已不是该企业的成员"
                else "你已不是「$enterprise」的成员"
            IdentityLoss.TENANT_DISABLED ->
                if (enterprise.isEmpty()) "所在企业已停用" else "「$enterprise」已停用"
        }
    }

    /**
     * 封禁提示：把解封日期说出来。
     *
     * @param unbanAt 解封时间（毫秒），不大于 0 时不带日期
     * @param reason 封禁原因；空就不带
     */
    fun bannedNotice(unbanAt: Long, reason: String, zone: ZoneId): String {
        // A non-positive unbanAt omits the date. Otherwise the date comes from the given zone, so
        // one instant may show different days in different zones.
        val until = if (unbanAt > 0L) {
            val date = Instant.ofEpochMilli(unbanAt).atZone(zone).toLocalDate()
            "至 ${date.year}年${date.monthValue}月${date.dayOfMonth}日"
        } else {
            ""
        }
        // A non-blank reason is appended after a full-width colon.
        val why = reason.trim().let { if (it.isEmpty()) "" else "：$it" }
        return "你的账号已被封禁$until$why"
    }
}
