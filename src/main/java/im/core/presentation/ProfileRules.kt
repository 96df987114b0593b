/*
 * Input rules for profile fields (name, signature, email, landline, password, im id) and the
 * wording for errors of the password- and phone-change flows. Each validator returns null when the
 * input is acceptable, otherwise the message to show.
 */
package im.core.presentation

import im.core.model.User
import java.time.Instant
import java.time.ZoneId

/**
 * Every validator except passwordError trims first. Only email and landline accept an empty value.
 */
object ProfileRules {
    /**
     * One letter, then 5 to 19 letters, digits, _ or -, which is 6 to 20 in all.
     */
    private val IM_ID = Regex("^[A-Za-z][A-Za-z0-9_-]{5,19}$")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val TEL = Regex("^[0-9+\\-() ]{4,20}$")

    fun nameError(name: String): String? {
        val n = name.trim()
        return when {
            n.isEmpty() -> "名字不能为空"
            // Counts code points, not chars, so an emoji outside the BMP counts as one of the 20.
            n.codePointCount(0, n.length) > 20 -> "名字最多 20 个字"
            else -> null
        }
    }

    fun signatureError(text: String): String? =
        if (text.trim().let { it.codePointCount(0, it.length) } > 30) "个性签名最多 30 个字" else null

    fun emailError(text: String): String? {
        val t = text.trim()
        // && binds tighter than ||. An empty value passes; otherwise the text must match EMAIL and
        // be at most 64 chars.
        return if (t.isEmpty() || EMAIL.matches(t) && t.length <= 64) null else "邮箱格式不对"
    }

    fun telError(text: String): String? {
        val t = text.trim()
        return if (t.isEmpty() || TEL.matches(t)) null else "座机号码格式不对"
    }

    /** 密码至少 8 位，同时包含字母和数字。 */
    fun passwordError(password: String): String? = when {
        // This is checked first, on untrimmed text. A 40-letter password with no digit gets this
        // message, not the 32 limit.
        password.length < 8 || password.none { it.isLetter() } || password.none { it.isDigit() } ->
            "密码至少 8 位，并同时包含字母和数字"
        password.length > 32 -> "密码最多 32 位"
        else -> null
    }

    /** 极客号：字母开头，6–20 位字母、数字、下划线或减号。 */
    fun imIdError(text: String): String? = if (IM_ID.matches(text.trim())) null else "极客号要字母开头，6–20 位字母、数字、_ 或 -"

    /**
     * Trims, then lowercases.
     */
    fun normalizeImId(text: String): String = text.trim().lowercase()

    /** 资料里显示的极客号；没有设置时为空串。 */
    fun imIdLabel(user: User): String = if (user.imId.isEmpty()) "" else "极客号：${user.imId}"

    /** 下次能改极客号的日期，如「2025年3月1日」；没有限制时为 null。 */
    fun imIdNextChangeText(nextChangeAt: Long, now: Long, zone: ZoneId): String? {
        // A time at or before now means no limit is left, so there is no text.
        if (nextChangeAt <= now) return null
        val d = Instant.ofEpochMilli(nextChangeAt).atZone(zone).toLocalDate()
        return "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
    }

    /**
     * Codes not matched here fall through to codeError, whose last case shows the code itself.
     */
    fun passwordChangeError(code: Int, retryAfterSeconds: Int): String = when (code) {
        2004 -> "原密码不正确"
        2005 -> "密码至少 8 位，并同时包含字母和数字"
        else -> codeError(code, retryAfterSeconds)
    }

    fun phoneChangeError(code: Int, retryAfterSeconds: Int): String = when (code) {
        3011 -> "这个手机号已经注册了"
        1000 -> "手机号格式不对"
        else -> codeError(code, retryAfterSeconds)
    }

    private fun codeError(code: Int, retryAfterSeconds: Int): String = when (code) {
        2006, 2007 -> "验证码不正确或已过期"
        // A retry of zero or less gives the wording without a number.
        2008 -> if (retryAfterSeconds > 0) "发送太频繁，请 $retryAfterSeconds 秒后再试" else "发送太频繁，请稍后再试"
        2009 -> "短信暂时发不出去，请稍后再试"
        1004 -> "操作太频繁，请稍后再试"
        else -> "操作没有成功，请稍后再试（$code）"
    }
}
