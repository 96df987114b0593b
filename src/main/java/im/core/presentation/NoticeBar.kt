/*
 * Decides whether a group's notice bar is shown and turns the notice into a one-line preview.
 */
package im.core.presentation

import im.core.model.GroupInfo

object NoticeBar {

    val SPACES = Regex("\\s+")

    /** 公告单行预览:连续空白折叠成一个空格,并去掉首尾空白。 */
    fun line(notice: String): String = SPACES.replace(notice, " ").trim()

    /** 群已解散或无公告时不显示。 */
    fun shows(info: GroupInfo, enabled: Boolean): Boolean = enabled && !info.isDissolved && info.notice.isNotBlank()
}
