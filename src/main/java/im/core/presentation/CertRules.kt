/*
 * Groups the certification form's input checks: code and ID patterns, code cleanup before
 * matching, and a trimmed length limit.
 */
package im.core.presentation

import java.util.Locale

object CertRules {
    // 统一社会信用代码
    val CREDIT_CODE =
        Regex("""^[0-9A-HJ-NPQRTUWXY]{2}\d{6}[0-9A-HJ-NPQRTUWXY]{10}$""")
    // 身份证号
    val ID_NO = Regex("""^\d{17}[\dX]$""")
    /** 脱敏后的身份证号：前三位、11 个 "*"、末四位。 */
    val ID_NO_MASKED = Regex("""^\d{3}\*{11}\d{3}[\dX]$""")

    /** 经 OrgTree.strip 后去掉全部空白并按 Locale.ROOT 转大写。 */
    fun cleanCode(text: String): String = OrgTree.strip(text)
        .filterNot { it.isWhitespace() }
        .uppercase(Locale.ROOT)

    /** trim 后的码点数在 1..maxLength 之间。 */
    fun lengthOk(maxLength: Int, input: String): Boolean {
        val code = input.trim()
        // Counts code points, not UTF-16 units, so an emoji counts once; blank input gives 0 and
        // fails.
        val n = code.codePointCount(0, code.length)
        return n in 1..maxLength
    }
}
