/*
 * Which composable is restarted depends on the constructor overload chosen, and the two overloads
 * differ only in where the Int and String parameters sit. Kind 0 restarts EntryRow and kind 1
 * restarts InfoRow. The same two stored Ints swap roles between the two kinds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.ui.me.feedback.InfoRow

/** Restart lambda for the entry row of the drive screens and the info row of the feedback screen. */
class RowRestartLambda private constructor(
    private val kind: Int,
    private val leading: Int,
    private val text: String,
    private val detail: String,
    private val onClick: Function0<*>,
    private val trailing: Int,
) : (Any?, Any?) -> Unit {

    constructor(leading: Int, text: String, detail: String, onClick: Function0<*>, trailing: Int) :
        this(0, leading, text, detail, onClick, trailing)

    constructor(text: String, detail: String, onClick: Function0<*>, leading: Int, trailing: Int) :
        this(1, leading, text, detail, onClick, trailing)

    override fun invoke(composer: Any?, changed: Any?) {
        val impl = composer as ComposerImpl
        when (kind) {
            0 -> {
                // The lowest bit of trailing is forced on before the value becomes EntryRow's
                // changed flags. Leading is passed through unchanged.
                val updateChangedFlags = updateChangedFlags(trailing or 1)
                (::EntryRow as (Int, String, String?, () -> Unit, Composer, Int) -> Unit)(leading, text, detail, onClick as () -> Unit, impl, updateChangedFlags)
            }
            else -> {
                // For kind 1 the roles swap: the leading slot supplies the changed flags and
                // trailing (InfoRow's defaults mask) is not needed, since onClick is always passed.
                val updateChangedFlags = updateChangedFlags(leading or 1)
                (@androidx.compose.runtime.Composable { InfoRow(text, detail, onClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
            }
        }
    }
}
