/*
 * Replays either a CallTile or an OptimisticSwitchRow from one class. The two public constructors
 * put their differing arguments into the untyped first, second and third slots and fix $kind at 0
 * or 1, while title, enabled and value are shared by both targets. Invoke casts the slots back
 * according to the kind.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.ui.components.OptimisticSwitchRow
import im.core.protocol.CallParticipant
import kotlinx.coroutines.CoroutineScope

/** Restart lambda that forwards to CallTile (kind 0) or OptimisticSwitchRow (any other kind). */
class CallTileOrSwitchLambda private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val title: String,
    private val enabled: Boolean,
    private val value: Boolean,
    private val `$changed`: Int,
    private val `$kind`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Tile form: manager, ui and participant go into first, second and third in that order, which
     * matches the kind 0 casts.
     */
    constructor(
        manager: CallManager,
        ui: CallManager.Ui,
        p: CallParticipant,
        title: String,
        enabled: Boolean,
        value: Boolean,
        `$changed`: Int,
    ) : this(manager, ui, p, title, enabled, value, `$changed`, 0)

    /**
     * Switch form: onChange, scope and onDone fill the slots. The primary constructor is private,
     * so kind is only ever 0 or 1, and the else branch always means this form.
     */
    constructor(
        title: String,
        enabled: Boolean,
        value: Boolean,
        onChange: suspend (Boolean) -> Unit,
        scope: CoroutineScope,
        onDone: (() -> Unit)?,
        `$changed`: Int,
    ) : this(onChange, scope, onDone, title, enabled, value, `$changed`, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        when (`$kind`) {
            0 -> {
                val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
                `p2` as Int
                val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
                // CallTile works out the video and speaking marks itself, so enabled and value are
                // not passed.
                (::CallTile as (CallManager, CallManager.Ui, CallParticipant, String, Composer?, Int) -> Unit)(
                    first as CallManager,
                    second as CallManager.Ui,
                    third as CallParticipant,
                    title,
                    `$composer`,
                    `$force`,
                )
                return Unit
            }
            else -> {
                val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
                `p2` as Int
                val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
                // onDone is cast to a nullable function type, so null passes through; the suspend
                // callback is checked only as a two-argument function because it also takes a
                // continuation.
                (@androidx.compose.runtime.Composable { OptimisticSwitchRow(title,
                    enabled,
                    value,
                    first as suspend (Boolean) -> Unit,
                    second as CoroutineScope,
                    third as (() -> Unit)?) } as (androidx.compose.runtime.Composer?, Int) -> Unit)(`$composer`, `$force`)
                return Unit
            }
        }
    }
}
