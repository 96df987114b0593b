/*
 * Builds one click handler from an integer kind. Depending on the kind, it stores a captured
 * object into a MutableState, takes an id from an object and passes it to a callback, or starts a
 * view-model or drive action. Which constructor slot holds the object, the state, the callback or
 * the view model changes from kind to kind. The pair given at construction must therefore match
 * the kind, or invoke fails with a ClassCastException on click.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.app.ui.container.PickItem
import im.app.ui.drive.DriveNav
import im.core.model.Announcement
import im.core.model.Department
import im.core.model.DriveTransfer
import im.core.model.Favorite
import im.core.model.FriendRequest
import im.core.model.GroupMember
import im.core.model.Message
import im.core.model.TenantLink
import im.core.presentation.MentionCandidates.Candidate
import im.core.presentation.MessageReminder
import im.core.presentation.OrgPick.DeptEntry
import im.core.presentation.PhoneContacts.Row
import im.core.presentation.TimelineItem
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.DriveGrant
import im.core.protocol.DriveNode
import im.core.protocol.DriveSpace
import im.core.protocol.ServerSticker
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Click actions that either write a captured value into a state or hand it to a callback;
// [kind] selects the action.
class StickerPageAction(
    private val kind: Int,
    private val value: Any?,
    private val state: Any?,
) : () -> Unit {

  /**
   * Builds kind 11, the send-sticker action, with the sticker in value and the view model in
   * state.
   */
  constructor(vm: ChatViewModel, sticker: ServerSticker) :
      this(11, sticker, vm)

  /**
   * The casts to MutableState and to function types check only the raw type, so a wrong type
   * argument goes unnoticed here and fails later where the value is read.
   */
  override fun invoke() {
    when (kind) {
      // Kinds 0, 1, 5, 7, 8, 20, 21, 23, 26 and 27 work the same way: value is written into the
      // state, and a null value clears it.
      0 -> (state as MutableState<ServerSticker?>).value = value as ServerSticker?
      1 -> (state as MutableState<MessageReminder?>).value = value as MessageReminder?
      2 -> (value as (Any?, Any?) -> Unit).invoke(
          (state as MessageReminder).cid,
          state.seq,
      )
      3 -> (value as (Any?) -> Unit).invoke(state as Announcement)
      // In these callback kinds, state holds the object and value holds the callback, and only the
      // object's id reaches the callback.
      4 -> (value as (Any?) -> Unit).invoke((state as AssistantSession).id)
      5 -> (state as MutableState<AssistantSession?>).value = value as AssistantSession?
      6 -> (value as (Any?) -> Unit).invoke((state as AssistantTask).lastSessionId)
      7 -> (state as MutableState<AssistantTask?>).value = value as AssistantTask?
      8 -> (state as MutableState<Message?>).value = value as Message?
      9 -> (value as (Any?) -> Unit).invoke((state as GroupMember).userId)
      10 -> (value as (Any?) -> Unit).invoke(state as Candidate)
      // The sticker is sent from a coroutine launched on the account's sendChain with the
      // conversation id, not inside the click itself.
      11 -> {
          val vm = state as ChatViewModel
          val sticker = value as ServerSticker
          vm.account.sendChain.launch(vm.cid, null) { vm.sendSticker(sticker) }
      }
      // Gap fills are keyed by the gap's fromSeq in gapLoading, and a click whose key is already
      // present starts nothing. For example, two clicks on a gap with fromSeq 120 add 120 once and
      // launch fillGap(120) once.
      12 -> {
          val segmentId = (state as TimelineItem.Gap).gap.fromSeq
          val vm = value as ChatViewModel
          val inflight = vm.gapLoading
          if (segmentId !in inflight.value) {
              inflight.update { it + segmentId }
              // The fill runs in the account's scope, not on the calling thread.
              vm.account.scope.launch { vm.fillGap(segmentId) }
          }
      }
      13 -> (value as (Any?) -> Unit).invoke((state as TimelineItem.Bubble).message.senderId)
      // Unlike kind 8, value here is the bubble and state is the target, which receives the
      // message's msgSeq.
      14 -> (state as MutableState<Long?>).value =
          (value as TimelineItem.Bubble).message.msgSeq
      15 -> (value as (Any?) -> Unit).invoke((state as TenantLink).linkId)
      16 -> (state as MutableState<Long?>).value =
          (value as DeptEntry).dept.deptId
      17 -> (value as (Any?) -> Unit).invoke((state as Department).deptId)
      18 -> (value as (Any?) -> Unit).invoke(state as PickItem)
      19 -> (value as (Any?, Any?) -> Unit).invoke(
          (state as Message).cid,
          state.msgSeq,
      )
      20 -> (state as MutableState<DriveGrant?>).value = value as DriveGrant?
      21 -> (state as MutableState<DriveNode?>).value = value as DriveNode?
      22 -> (value as DriveNav).openAncestor((state as DriveSpace).rootId)
      23 -> (state as MutableState<DriveTransfer?>).value = value as DriveTransfer?
      24 -> {
          // With direction 1 and parentId 42, folder 42 is opened. With direction 1 and parentId
          // 0, or any other direction, a toast is shown instead, but only when a DriveNav exists;
          // with no DriveNav nothing happens.
          val created = value as DriveTransfer
          val inFolder = created.direction == 1
          val nav = state as DriveNav?
          if (inFolder && created.parentId > 0L) {
              nav?.openAncestor(created.parentId)
          } else if (nav != null) {
              Toasts.show("已保存到「下载」")
          }
      }
      // The favorite in state is reduced to its favoriteId before the callback gets it.
      25 -> (value as (Any?) -> Unit).invoke((state as Favorite).favoriteId)
      26 -> (state as MutableState<Favorite?>).value = value as Favorite?
      27 -> (state as MutableState<FriendRequest?>).value = value as FriendRequest?
      28 -> (value as (Any?) -> Unit).invoke((state as Row).userId)
      else -> (state as MutableState<Long?>).value = (value as Row).userId
    }
  }
}
