/*
 * Fetches a QR preview into state, showing Loading first. A member whose chat opens never sees the
 * preview; if openMemberChat returns false, or the fetch does not finish as Done, the result is
 * stored for display.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.data.network.GroupEntryApi

/** 加载二维码预览；已是群成员时直接打开群聊，打不开再显示预览。 */
internal suspend fun loadQrPreview(
    session: AccountSession, code: String,
    state: MutableState<Fetch<GroupEntryApi.QrPreview>>,
    openGroup: (Long) -> Unit,
) {
    val preview = state
    preview.value = Fetch.Loading
    when (val r = fetch { requestQrPreview(session, code) }) {
        is Fetch.Done -> {
            val p = r.value
            if (p.isMember) {
                if (!openMemberChat(session, openGroup, p.groupId)) preview.value = r
            } else preview.value = r
        }

        else -> preview.value = r
    }
}
