/*
 * Calls onDismiss directly; being suspend only lets coroutine code call it.
 */
package im.app.ui.meeting

/**
 * 在协程中关闭成员面板。
 */
internal suspend fun MeetingMembersSheetDismiss(onDismiss: () -> Unit) {
    onDismiss()
}
