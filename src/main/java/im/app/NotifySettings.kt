/*
 * The account's notification settings (server /users/me/settings): whether notifications show the
 * message text, whether call invitations notify, and whether new messages vibrate. The last values
 * seen are kept in the local kv table, so notifications follow them before the server answers.
 */
package im.app

import im.core.protocol.ProtocolJson
import im.data.network.AppApi
import im.data.network.UserSettingsDto
import im.data.room.RoomImDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 消息通知设置：通知显示详情、通话邀请提醒、新消息振动。 */
class NotifySettings(
    private val db: RoomImDatabase,
    private val api: AppApi,
) {
    private val _showDetail = MutableStateFlow(true)
    val showDetail: StateFlow<Boolean> = _showDetail.asStateFlow()

    private val _callInviteNotify = MutableStateFlow(true)
    val callInviteNotify: StateFlow<Boolean> = _callInviteNotify.asStateFlow()

    private val _msgVibrate = MutableStateFlow(true)
    val msgVibrate: StateFlow<Boolean> = _msgVibrate.asStateFlow()

    /** The stored values first, then the server's. */
    suspend fun load() {
        db.kv.get("notify_settings")?.let { stored ->
            runCatching { ProtocolJson.decodeFromString(UserSettingsDto.serializer(), stored) }.getOrNull()?.let { apply(it) }
        }
        save(api.http.get("/users/me/settings", UserSettingsDto.serializer(), emptyMap()))
    }

    suspend fun setShowDetail(enabled: Boolean) = save(api.updateSettings(pushShowDetail = enabled))

    suspend fun setCallInviteNotify(enabled: Boolean) = save(api.updateSettings(callInviteNotify = enabled))

    suspend fun setMsgVibrate(enabled: Boolean) = save(api.updateSettings(msgVibrate = enabled))

    private suspend fun save(settings: UserSettingsDto) {
        apply(settings)
        db.kv.put("notify_settings", ProtocolJson.encodeToString(UserSettingsDto.serializer(), settings))
    }

    private fun apply(settings: UserSettingsDto) {
        _showDetail.value = settings.pushShowDetail
        _callInviteNotify.value = settings.callInviteNotify
        _msgVibrate.value = settings.msgVibrate
    }
}
