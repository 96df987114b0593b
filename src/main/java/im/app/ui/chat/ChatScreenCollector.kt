@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Adapts flow emissions for several unrelated callers, with the integer idx picking the behaviour
 * and source and extra holding whatever that behaviour needs, such as a view model, a ripple node,
 * a downstream collector or a Ref cell. Every emission goes through the when in emit, which casts
 * value, source and extra to the types that branch expects, so a caller must pair each idx with
 * matching objects. Some branches forward to a downstream collector, some mutate shared Ref cells
 * or UI state, and the last two end collection by throwing or by recording a failure.
 */
package im.app.ui.chat

import androidx.collection.MutableObjectList
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.LinkStateInteractionSourceObserver
import androidx.compose.material.ripple.AndroidRippleIndicationInstance
import androidx.compose.material.ripple.RippleIndicationInstance
import androidx.compose.material.ripple.RippleNode
import androidx.compose.material.ripple.createAndAttachRippleContainerIfNeeded
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.node.invalidateDraw
import androidx.lifecycle.viewModelScope
import androidx.compose.material.ripple.StateLayer
import im.app.meeting.MeetingBoard
import im.app.meeting.MeetingBoard.Active
import im.app.ui.container.AppAnnouncementBoard
import im.core.model.GroupMember
import im.core.model.Message
import im.core.presentation.TimelineItem
import im.core.sync.LateTargets
import im.data.room.ConversationRepository
import im.data.room.GroupQueries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Flow collector shared by several call sites; [idx] selects the behaviour and
 * [source] / [extra] hold the values each behaviour captured.
 */
@Suppress("UNCHECKED_CAST")
class ChatScreenCollector(
    @JvmField
    val idx: Int,
    @JvmField
    val source: Any?,
    @JvmField
    val extra: Any?
) : FlowCollector<Any?> {

    /**
     * Builds the muted-until branch (5), with the view model as source and the downstream
     * collector as extra.
     */
    constructor(collector: FlowCollector<*>, model: ChatViewModel) : this(5, model, collector)

    /**
     * Builds the first-match branch (19): the predicate goes in source and the Ref that receives
     * the match goes in extra.
     */
    constructor(function: suspend (Any?) -> Boolean, ref: Ref.ObjectRef<*>) : this(19, function, ref)

    public override suspend fun emit(value: Any?) {
        when (idx) {
            0 -> {
                val indices = value as List<Int>
                val entries = extra as List<TimelineItem>

                // Takes the highest msgSeq among the visible indices, using only Bubble and Notice
                // items; indices past the end of entries are skipped by getOrNull.
                var max: Long? = indices.mapNotNull { idx: Int ->
                    val item = entries.getOrNull(idx)
                    when (item) {
                        is TimelineItem.Bubble -> item.message.msgSeq
                        is TimelineItem.Notice -> item.message.msgSeq
                        else -> null
                    }
                }.maxOrNull()
                val vm = source as ChatViewModel
                val c = vm.ui
                if (indices.isNotEmpty()) {
                    // When index 0 is visible, the newest position is on screen, so the read mark
                    // is raised to at least the synced sequence. For example, visible indices [0,
                    // 3] with seqs 40 and 37 and syncedSeq 45 give 45.
                    if (indices.map { idx: Int -> idx }.minOrNull() == 0) {
                        if (max != null) {
                            max = (max!!).coerceAtLeast(c.value.conv?.syncedSeq ?: 0L)
                        }
                    }
                }
                // markRead runs only for a positive sequence above readSeq. With readSeq 42 the
                // example above launches markRead(45), while a second emission of the same indices
                // does nothing once readSeq has reached 45.
                if ((max != null) && (max!! > 0L) && ((max!!) > (c.value.conv?.readSeq ?: 0L))) {
                    vm.viewModelScope.launch { vm.markRead(max!!) }
                }
            }

            1 -> {
                var interaction = value as Interaction
                val hoverEnter = (interaction is HoverInteraction.Enter)
                val focus = (interaction is FocusInteraction.Focus)
                val pressPress = (interaction is PressInteraction.Press)
                // Enter, Focus and Press start a state, and each end event removes its matching
                // start object, so the list holds only interactions still in progress.
                var input = (hoverEnter || focus || pressPress)
                val hoveredInteractions = source as MutableObjectList<Interaction>
                if (input) hoveredInteractions.add(interaction)
                else if (interaction is HoverInteraction.Exit) hoveredInteractions.remove(interaction.enter)
                else if (interaction is FocusInteraction.Unfocus) hoveredInteractions.remove(interaction.focus)
                else if (interaction is PressInteraction.Release) hoveredInteractions.remove(interaction.press)
                else if (interaction is PressInteraction.Cancel) hoveredInteractions.remove(interaction.press)
                val mutableState = extra as LinkStateInteractionSourceObserver
                // Folds the live interactions into bit flags: focus 1, hover 2, press 4. A hover
                // plus a press gives 6.
                var state = 0
                for (i in hoveredInteractions.indices) {
                    interaction = hoveredInteractions.get(i)
                    if (interaction is HoverInteraction.Enter) state = state or 2
                    else if (interaction is FocusInteraction.Focus) state = state or 1
                    else if (interaction is PressInteraction.Press) state = state or 4
                }
                mutableState.interactionState.intValue = state
            }

            2 -> {
                val target = value as Offset
                val animatable = source as Animatable<Offset, *>
                val c = animatable.value
                // Only a move to a new y between two specified offsets is animated in the
                // collector's scope. Any other change, including the first unspecified value,
                // snaps at once and suspends emit until snapTo returns.
                if ((c.isSpecified && target.isSpecified
                            && c.y != target.y)
                ) {
                    (extra as CoroutineScope).launch { animatable.animateTo(target) }
                } else animatable.snapTo(target)
            }

            3 -> {
                var interaction = value as Interaction
                val indicationInstance = source as AndroidRippleIndicationInstance
                var isPressInteraction = (interaction is PressInteraction.Press)
                val scope = extra as CoroutineScope
                if (isPressInteraction) {
                    var container = indicationInstance.rippleContainer
                    // The ripple container is created and attached on the first press only, then
                    // reused from the indication instance.
                    if (container == null) {
                        container = createAndAttachRippleContainerIfNeeded(indicationInstance.view)
                        indicationInstance.rippleContainer = container
                    }
                    val rippleHostView = with(container) { indicationInstance.getRippleHostView() }
                    rippleHostView.addRipple(
                        interaction as PressInteraction.Press, (indicationInstance as RippleIndicationInstance).bounded, indicationInstance.rippleSize,
                        indicationInstance.rippleRadius, indicationInstance.color.value,
                        (indicationInstance.rippleAlpha.value).pressedAlpha,
                        indicationInstance.onInvalidateRipple
                    )
                    // Keeps the host view so that a later Release or Cancel removes the ripple
                    // from the same view.
                    indicationInstance.rippleHostView = rippleHostView
                } else {
                    if (interaction is PressInteraction.Release) {
                        val rippleHostView = indicationInstance.rippleHostView
                        rippleHostView?.removeRipple()
                    } else if (interaction is PressInteraction.Cancel) {
                        val rippleHostView = indicationInstance.rippleHostView
                        rippleHostView?.removeRipple()
                    } else {
                        // Non-press interactions such as hover and focus are passed to the state
                        // layer.
                        indicationInstance.stateLayer.handleInteraction(interaction, scope)
                    }
                }
            }

            4 -> {
                val interaction = value as Interaction
                val node = source as RippleNode
                if (interaction is PressInteraction) {
                    // Presses that arrive before the node has a valid size wait in
                    // pendingInteractions rather than being drawn.
                    if (node.hasValidSize) {
                        node.handlePressInteraction(interaction)
                    } else {
                        node.pendingInteractions.add(interaction)
                    }
                } else {
                    var state = node.stateLayer
                    // The state layer is built lazily on the first non-press interaction from the
                    // node's bounded flag and rippleAlpha, and a redraw is requested when it is
                    // created.
                    if (state == null) {
                        state = StateLayer(node.bounded, node.rippleAlpha)
                        node.invalidateDraw()
                        node.stateLayer = state
                    }
                    state.handleInteraction(interaction, extra as CoroutineScope)
                }
            }

            5 -> {
                val vm = source as ChatViewModel
                var instant = value as List<GroupMember>
                val credential = instant.firstOrNull { member: GroupMember -> member.userId == vm.account.userId }
                // Emits the current account's mutedUntil, or 0 when the account is not in the
                // member list or has no value.
                val epochMilli: Long = (credential?.mutedUntil ?: 0L)
                (extra as FlowCollector<Any?>).emit(epochMilli)
            }

            6 -> {
                // Emits true when the map holds the captured message's localId, so downstream sees
                // whether that message is present.
                var tx = (value as Map<Long, Message>).containsKey((extra as Message).localId)
                (source as FlowCollector<Any?>).emit(tx)
            }

            7 -> {
                var active = value as Number
                val targetId = (extra as AppAnnouncementBoard).appId
                // Only emissions equal to the board's appId pass through, and the original value
                // is forwarded unchanged.
                if (active.toLong() == targetId) {
                    (source as FlowCollector<Any?>).emit(value)
                }
            }

            8 -> {
                val active = value as Active
                val known = hashSetOf<Long>()
                for (i in active.items) {
                    known.add(i.meeting.meetingId)
                }
                val p = source as Ref.ObjectRef<Set<Long>>
                // A refresh is needed only after loading and only when a meeting id seen earlier
                // is now missing. For example, previous {1, 2} and now {2} leave {1}, so
                // the history is reloaded from the start.
                val idx = (active.loaded && (p.element - known).isNotEmpty())
                if (idx) {
                    val next = extra as MeetingBoard
                    next.scope.launch { next.loadHistory(true) }
                }
                // The remembered set is replaced only by loaded snapshots, so unloaded emissions
                // never clear it.
                if (active.loaded) {
                    p.element = known
                }
            }

            9 -> {
                (value as Number).toLong()
                val targetId = source
                val text = (extra as LateTargets<*>)
                (targetId as FlowCollector<Any?>).emit(text.all())
            }

            10 -> {
                (value as Number).toLong()
                val current = source
                val msg = (extra as LateTargets<*>)
                (current as FlowCollector<Any?>).emit(msg.all())
            }

            11 -> {
                (value as Number).toLong()
                val collector: FlowCollector<Any?> = source as FlowCollector<Any?>
                collector.emit((extra as LateTargets<*>).all())
            }

            12 -> {
                val that = (value as Number).toLong()
                // Looks the id up in the conversations allMemo map and emits the result, which is
                // null for an unknown id.
                var k = ((extra as ConversationRepository).allMemo).get(that)
                (source as FlowCollector<Any?>).emit(k)
            }

            13 -> {
                (value as Number).toLong()
                val current = source
                val target = (extra as LateTargets<*>)
                (current as FlowCollector<Any?>).emit(target.all())
            }

            14 -> {
                (value as Number).toLong()
                val targetId = source
                val text = (extra as LateTargets<*>)
                (targetId as FlowCollector<Any?>).emit(text.all())
            }

            15 -> {
                val current = (value as Number).toLong()
                // Same lookup against the groups allMemo map, with the result emitted as is.
                var z = ((extra as GroupQueries).allMemo).get(current)
                (source as FlowCollector<Any?>).emit(z)
            }

            16 -> {
                val all = (value as Number).toLong()
                var stuck = ((extra as GroupQueries).allMemo).get(all)
                (source as FlowCollector<Any?>).emit(stuck)
            }

            17 -> {
                val i = value
                var e: Throwable? = null
                // Any failure from the downstream collector is stored in the Ref before it is
                // rethrown, so the caller can tell a downstream error apart from one raised
                // upstream.
                try {
                    (source as FlowCollector<Any?>).emit(i)
                } catch (t: Throwable) {
                    e = t
                    (extra as Ref.ObjectRef<Throwable?>).element = e
                    throw e
                }
            }

            18 -> {
                val index = source as Ref.IntRef
                val idx = index.element
                // Emissions are dropped while the counter is below 1, and each dropped one bumps
                // it. Starting from 0, the first value is skipped and every later value is
                // forwarded.
                if (idx >= 1) {
                    (extra as FlowCollector<Any?>).emit(value)
                } else index.element = idx + 1
            }

            19 -> {
                val p1 = source as suspend (Any?) -> Boolean
                val p2 = extra as Ref.ObjectRef<Any?>
                val result: Boolean = p1(value)
                if (result) {
                    p2.element = value
                    // The first value that satisfies the predicate is stored, and throwing
                    // AbortFlowException owned by this collector stops the upstream flow.
                    throw AbortFlowException(this)
                }
            }

            else -> {
                // Any other idx treats the value as a count and passes it to the Int overload.
                this.emit((value as Number).toInt())
            }
        }
    }

    suspend fun emit(value: Int) {
        // The first positive count sends SharingCommand.START once. The Boolean Ref prevents a
        // repeat, and counts of zero or less send nothing.
        if (value > 0) {
            val c = source as Ref.BooleanRef
            if (!c.element) {
                c.element = true
                (extra as FlowCollector<Any?>).emit(SharingCommand.START)
            }
        }
    }
}
