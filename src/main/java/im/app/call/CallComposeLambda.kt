/*
 * Replays one of three composables from a single class: the stored $kind picks GroupIncoming,
 * TopBar or MdTextView, and on each invoke the four untyped slots and the Long are cast
 * back to that target's parameter types. The slots must therefore be filled in the order the
 * chosen branch reads them, or the casts fail with ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.text.TextStyle
import im.app.AccountSession
import im.app.meeting.MeetingManager
import im.app.meeting.TopBar
import im.app.ui.chat.MdStyles
import im.app.ui.chat.MdTextView
import im.core.presentation.MdText
import im.core.presentation.NameResolver

/**
 * Restart lambda that forwards to GroupIncoming (kind 0), TopBar (kind 1)
 * or MdTextView (any other kind).
 */
class CallComposeLambda(
    private val first: Any?,
    private val second: Any?,
    private val value: Long,
    private val third: Any?,
    private val fourth: Any?,
    private val `$changed`: Int,
    private val `$kind`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Builds the GroupIncoming form: ui, resolveName, manager and actions go into first, second,
     * third and fourth, callId goes into value, and kind is fixed at 0, while the TopBar and text
     * forms need the primary constructor.
     */
    constructor(
        callId: Long,
        ui: CallManager.Ui,
        resolveName: NameResolver,
        manager: CallManager,
        actions: CallActions,
        `$changed`: Int,
    ) : this(ui, resolveName, callId, manager, actions, `$changed`, 0)

    /**
     * Needed for the function-type casts in the TopBar branch, which check only that the object is
     * a Function0 and not its return type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        // Kinds 0 and 1 each select their own target, and every other value, such as 2 or -1,
        // falls through to the text view.
        when (`$kind`) {
            0 -> {
                val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
                `p2` as Int
                val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
                (::GroupIncoming as (Long, CallManager.Ui, NameResolver, CallManager, CallActions, Composer?, Int) -> Unit)(
                    value,
                    first as CallManager.Ui,
                    second as NameResolver,
                    third as CallManager,
                    fourth as CallActions,
                    `$composer`,
                    `$force`,
                )
                return Unit
            }
            1 -> {
                val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
                `p2` as Int
                val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
                (::TopBar as (AccountSession, MeetingManager.Ui, Long, () -> Unit, () -> Unit, Composer?, Int) -> Unit)(
                    first as AccountSession,
                    second as MeetingManager.Ui,
                    value,
                    third as () -> Unit,
                    fourth as () -> Unit,
                    `$composer`,
                    `$force`,
                )
                return Unit
            }
            else -> {
                val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
                `p2` as Int
                val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
                (::MdTextView as (MdText, TextStyle, Color, MdStyles, String, Composer?, Int) -> Unit)(
                    first as MdText,
                    second as TextStyle,
                    Color(value.toULong()),
                    third as MdStyles,
                    fourth as String,
                    `$composer`,
                    `$force`,
                )
                return Unit
            }
        }
    }
}
