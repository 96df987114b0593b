/*
 * Supplies per-index lazy-list content, and classId picks the element type and the row. Each
 * branch computes dirty flags for the scope and index and skips when nothing changed. Otherwise it
 * reads the item, remembers a click callback and calls the row composable. The constructor values
 * are shared by every index, so items and openDetail must fit the chosen branch.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import im.app.ui.drive.DriveNodeRow
import im.app.ui.media.MeetingItemClickLambda
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode
import im.core.protocol.ServerMeeting
import im.data.network.FeedbackDto
import im.app.ui.me.feedback.FeedbackRow

/** Row content for lazy lists of meetings (0), feedback (1) or trashed drive nodes (other). */
class MeetingsItemContent(
    val items: List<Any?>,
    val nowMillis: Long,
    val openDetail: Any?,
    val classId: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scopeArg: Any?, indexArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val unit = Unit
        val action = openDetail
        // Composer.Empty marks a slot with nothing remembered, so the callback is always created
        // on first composition.
        val key = Composer.Empty
        val list = items
        // Values that mean "same" in the changed flags: 16 for the index slot and 2 for the scope
        // slot. The values 32 and 4 mean changed.
        val indexSame = 16
        val scopeSame = 2
        when (classId) {
            0 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val index = (indexArg as Number).toInt()
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                // When the caller left the scope bits unset (changed and 6 is 0), the composer
                // decides: 4 if the scope changed, 2 if it is the same.
                val dirty: Int = if ((changed and 6) == 0) {
                    (if (composer.changed(scope)) 4 else scopeSame) or changed
                } else {
                    changed
                }
                // Skips only if the masked flags equal 146 (128 + 16 + 2, with force bit 1 clear)
                // and the composer allows skipping. Example: changed 128 with an unchanged scope
                // and index gives 128 or 2 or 16 = 146, so the group is skipped. A changed index
                // adds 32 instead of 16, so the row is drawn.
                if (((if ((changed and 0x30) == 0) dirty or (if (composer.changed(index)) 32 else indexSame) else dirty) and 0x93) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val meeting = list[index] as ServerMeeting
                    composer.startReplaceGroup(1837487912)
                    composer.startReplaceGroup(-1633490746)
                    val onOpen = action as Function1<ServerMeeting, Unit>
                    // A new handler or a different meeting instance invalidates the remembered
                    // callback. Otherwise the stored lambda is reused across recompositions.
                    val invalid = composer.changed(onOpen) or composer.changedInstance(meeting)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === key) {
                        remembered = MeetingItemClickLambda(8, onOpen, meeting)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    // Closes the inner remember group before the row call, which keeps it balanced
                    // with the two starts above.
                    composer.end(false)
                    (::HistoryRow as (ServerMeeting, Long, () -> Unit, Composer, Int) -> Unit)(meeting, nowMillis, onClick, composer, 0)
                    composer.end(false)
                }
                return unit
            }
            1 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val index = (indexArg as Number).toInt()
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                val dirty: Int = if ((changed and 6) == 0) {
                    (if (composer.changed(scope)) 4 else scopeSame) or changed
                } else {
                    changed
                }
                if (((if ((changed and 0x30) == 0) dirty or (if (composer.changed(index)) 32 else indexSame) else dirty) and 0x93) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Same flow as branch 0, but with FeedbackDto items, FeedbackRow and a click
                    // lambda built with 4.
                    val dto = list[index] as FeedbackDto
                    composer.startReplaceGroup(1605689966)
                    composer.startReplaceGroup(-1633490746)
                    val onOpen = action as Function1<FeedbackDto, Unit>
                    val invalid = composer.changed(onOpen) or composer.changedInstance(dto)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === key) {
                        remembered = MeetingItemClickLambda(4, onOpen, dto)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    composer.end(false)
                    FeedbackRow(dto, nowMillis, onClick, composer, 0)
                    composer.end(false)
                }
                return unit
            }
            else -> {
                val scope = scopeArg as LazyItemScopeImpl
                val index = (indexArg as Number).toInt()
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                val dirty: Int = if ((changed and 6) == 0) {
                    (if (composer.changed(scope)) 4 else scopeSame) or changed
                } else {
                    changed
                }
                if (((if ((changed and 0x30) == 0) dirty or (if (composer.changed(index)) 32 else indexSame) else dirty) and 0x93) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val node = list[index] as DriveNode
                    composer.startReplaceGroup(1759730957)
                    val roles = DriveUi.ROLES
                    val originalPath = node.originalPath
                    // Days left of the 30-day trash retention.
                    var days = (node.trashedAt + 2592000000L - nowMillis) / 86400000L
                    // Past the retention period the difference is negative, so it is clamped to 0
                    // and the immediate-deletion note is used.
                    if (days < 0L) days = 0L
                    val deleteNote = if (days <= 0L) "即将彻底删除" else "$days 天后彻底删除"
                    // An empty originalPath is shown as "/" in the subtitle.
                    val subtitle = "原位置 " + (if (originalPath.length == 0) "/" else originalPath) + " · " + deleteNote
                    composer.startReplaceGroup(-1633490746)
                    // The callback is rebuilt only on first composition or when the node instance
                    // changes. action is captured when the callback is built.
                    val changedInstance = composer.changedInstance(node)
                    var remembered = composer.rememberedValue()
                    if (changedInstance || remembered === key) {
                        // In this branch action is cast to a MutableState of DriveNode, so
                        // openDetail must be that state and not a function.
                        remembered = { (action as MutableState<DriveNode?>).value = node }
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    composer.end(false)
                    (@androidx.compose.runtime.Composable { DriveNodeRow(node, subtitle, null, true, null, null, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                    composer.end(false)
                }
                return unit
            }
        }
    }
}
