/*
 * The notification switches the group settings page saves through AccountSession: message
 * content in notifications, vibration and call-invite notifications, each kept in the account's
 * NotifySettings.
 */
package im.app.ui.group

import im.app.AccountSession

internal suspend fun AccountSession.groupMessagePreviewEnabled(enabled: Boolean) = notifySettings.setShowDetail(enabled)

internal suspend fun AccountSession.groupMessageVibrationEnabled(enabled: Boolean) = notifySettings.setMsgVibrate(enabled)

internal suspend fun AccountSession.rtcInviteMessageEnabled(enabled: Boolean) = notifySettings.setCallInviteNotify(enabled)
