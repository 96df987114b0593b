package im.app.ui.group

import im.app.AccountSession
import im.core.protocol.CreatedGroup
import im.data.network.GroupEntryApi

/** 二维码预览。 */
internal suspend fun requestQrPreview(session: AccountSession, code: String) =
    session.groupEntry.http.get("/groups/qrcode/$code", GroupEntryApi.QrPreview.serializer(), emptyMap())

/** 通过二维码入群。 */
internal suspend fun requestQrJoin(session: AccountSession, code: String) =
    session.groupEntry.http.post("/groups/qrcode/$code/join", null, CreatedGroup.serializer(), true)
