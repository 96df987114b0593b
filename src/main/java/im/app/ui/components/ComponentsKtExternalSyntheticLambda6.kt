/*
 * Adapts a composable call to a two-argument function that takes a composer and ignores its second
 * argument. The stored id picks the target: 0 calls BandHeader_rAjV9yQ, and any other value calls
 * Label_rAjV9yQ. Each target gets the stored text, size, defaults and adjusted changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.ui.assistant.Label

class ComponentsKtExternalSyntheticLambda6(
    changed: Int,
    defaults: Int,
    classId: Int,
    size: Float,
    text: String,
) : (Any?, Any?) -> Any? {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: String = text
    @JvmField val `f$1`: Float = size
    @JvmField val `f$2`: Int = changed
    @JvmField val `f$3`: Int = defaults

    override fun invoke(composer: Any?, force: Any?): Any? {
        val classId = `$r8$classId`
        val impl = composer as ComposerImpl
        when (classId) {
            0 -> {
                // The stored changed value gets its lowest bit set before updateChangedFlags, so 4
                // becomes 5 and 5 stays 5. The else branch does the same.
                val updateChangedFlags = updateChangedFlags(`f$2` or 1)
                val size = `f$1`
                val defaults = `f$3`
                (@androidx.compose.runtime.Composable { BandHeader(`f$0`, Dp(size)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(`f$2` or 1)
                (@androidx.compose.runtime.Composable { Label(`f$0`, Dp(`f$1`)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
        }
    }
}
