/*
 * Joins a group through a QR code via the client's group join call. On success the chat opens only
 * while alive[0] is still true; on failure a toast is built from the error code and the sharer's
 * name. requesting is reset to false on every path, including exceptions.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.GroupQr
import im.core.sync.GroupResult
import im.data.network.GroupEntryApi

/** 扫码入群：成功后打开群聊，失败按错误码提示。 */
internal suspend fun joinQrGroup(
    session: AccountSession, alive: BooleanArray,
    openGroup: (Long) -> Unit, preview: GroupEntryApi.QrPreview, code: String,
    requesting: MutableState<Boolean>,
) {
    val requesting2 = requesting
    try {
        val g = session.client.groups
        when (val r = g.join { requestQrJoin(session, code) }) {
            is GroupResult.Success -> if (alive[0]) openGroup(r.value)
            is GroupResult.Failed -> Toasts.show(GroupQr.joinError(r.code, preview.sharer.name))
        }
    } finally {
        requesting2.value = false
    }
}
