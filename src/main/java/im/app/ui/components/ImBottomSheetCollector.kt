/*
 * Implements one flow collector whose emit picks one of five unrelated behaviours by classId and
 * casts the four untyped constructor slots to whatever that behaviour needs, so a slot's meaning
 * depends on classId and does not follow its name. A caller must pass the types the chosen branch
 * expects, or the first emission fails with a ClassCastException. Branch 0 freezes the sheet
 * bottom. Branch 1 keeps counters on the debug indication. Branch 2 opens or closes a text input
 * session. Branch 3 reports a month start from a list position, and any other classId runs a
 * transformLatest step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.foundation.DefaultDebugIndication.DefaultDebugIndicationInstance
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.endInputSession
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.startInputSession
import androidx.compose.material3.internal.CalendarModelImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusOwner
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextInputService
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlinx.coroutines.flow.internal.ChildCancelledException

internal class ImBottomSheetCollector(
    private val focus: Any,
    private val keyboard: Any?,
    private val currentBottomDelegate: Any,
    private val frozenBottomDelegate: Any,
    private val classId: Int,
) : FlowCollector<Any?> {

    /**
     * Every classId outside 0 to 3 falls to the else branch, so an unexpected id silently behaves
     * as transformLatest.
     */
    override suspend fun emit(value: Any?) {
        when (classId) {
            // Freezes the bottom offset, clears focus and hides the keyboard
            0 -> {
                // A false value does nothing, so only an emitted true freezes the bottom and drops
                // focus.
                val visible = value as Boolean
                if (visible) {
                    // The current bottom is read as any Number and truncated by toInt, so 412.7 is
                    // frozen as 412.
                    val current = (currentBottomDelegate as MutableState<Number>).value
                    (frozenBottomDelegate as MutableState<Int?>).value = current.toInt()
                    (focus as FocusOwner).clearFocus()
                    (keyboard as SoftwareKeyboardController?)?.hide()
                }
            }
            // Tracks press, hover and focus interactions for the debug indication
            1 -> {
                val interaction = value as Interaction
                val pressed = interaction is PressInteraction.Press
                // All three counters are IntRefs shared across emissions, so their counts persist
                // between values and are not clamped at zero.
                val focusCount = currentBottomDelegate as Ref.IntRef
                val hoverCount = keyboard as Ref.IntRef
                val pressCount = focus as Ref.IntRef
                when {
                    pressed -> pressCount.element++
                    interaction is PressInteraction.Release -> pressCount.element--
                    interaction is PressInteraction.Cancel -> pressCount.element--
                    interaction is HoverInteraction.Enter -> hoverCount.element++
                    interaction is HoverInteraction.Exit -> hoverCount.element--
                    interaction is FocusInteraction.Focus -> focusCount.element++
                    interaction is FocusInteraction.Unfocus -> focusCount.element--
                }
                // A count above zero means at least one interaction is still open; after two
                // presses and one release the count is 1, so the indication stays pressed.
                val isPressed = pressCount.element > 0
                val isHovered = hoverCount.element > 0
                val isFocused = focusCount.element > 0
                val indicationInstance = frozenBottomDelegate as DefaultDebugIndicationInstance
                // Several flags can change from one interaction, but the indication is invalidated
                // at most once, and not at all when nothing changed.
                var invalidate = false
                if (indicationInstance.isPressed != isPressed) {
                    indicationInstance.isPressed = isPressed
                    invalidate = true
                }
                if (indicationInstance.isHovered != isHovered) {
                    indicationInstance.isHovered = isHovered
                    invalidate = true
                }
                if (indicationInstance.isFocused != isFocused) {
                    indicationInstance.isFocused = isFocused
                    invalidate = true
                }
                if (invalidate) indicationInstance.invalidateDraw()
            }
            // Starts or ends the text input session
            2 -> {
                val focused = value as Boolean
                val state = focus as LegacyTextFieldState
                // The session starts only when the emitted value and the state's own hasFocus are
                // both true; every other combination ends the session.
                if (focused && state.hasFocus) {
                    val manager = currentBottomDelegate as TextFieldSelectionManager
                    startInputSession(
                        keyboard as TextInputService,
                        state,
                        manager.value,
                        frozenBottomDelegate as ImeOptions,
                        manager.offsetMapping,
                    )
                } else {
                    endInputSession(state)
                }
            }
            // Reports the start of the month shown at the current scroll position
            3 -> {
                (value as Number).toInt()
                val state = focus as LazyListState
                // The index counts months from the first year of the range, so a range starting at
                // 2020 with index 14 gives yearOffset 1 and month 3, which is March 2021.
                val index = state.scrollPosition.index
                val yearOffset = index / 12
                val month = (index % 12) + 1
                val year = (frozenBottomDelegate as IntRange).first + yearOffset
                // The first day of that month is turned into its start time in UTC milliseconds by
                // the calendar model and then handed to the callback.
                val startUtcTimeMillis = (currentBottomDelegate as CalendarModelImpl)
                    .getMonth(LocalDate.of(year, month, 1))
                    .startUtcTimeMillis
                (keyboard as (Long) -> Unit).invoke(startUtcTimeMillis)
            }
            // transformLatest: cancels the previous block and launches a new one for each value
            else -> {
                val tracker = focus as Ref.ObjectRef<Job?>
                // Any running block is cancelled and joined before the new one is launched, so at
                // most one transform block runs and an old block cannot emit after a newer value
                // arrives.
                val existing = tracker.element
                if (existing != null) {
                    existing.cancel(ChildCancelledException())
                    existing.join()
                }
                val downstream = frozenBottomDelegate as FlowCollector<Any?>
                val flow = currentBottomDelegate as ChannelFlowTransformLatest<Any?, Any?>
                // With UNDISPATCHED the new block runs on the caller's thread until it first
                // suspends, and its Job is stored so that the next emission can cancel it.
                tracker.element = (keyboard as CoroutineScope).launch(start = CoroutineStart.UNDISPATCHED) {
                    @Suppress("UNCHECKED_CAST")
                    (ChannelFlowTransformLatest::class.java.getDeclaredField("transform").apply { isAccessible = true }.get(flow) as suspend FlowCollector<Any?>.(Any?) -> Unit).invoke(downstream, value)
                }
            }
        }
    }
}
