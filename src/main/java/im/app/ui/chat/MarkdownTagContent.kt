@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Replays one of three composables that all take the same text, modifier and Boolean flag plus two
 * change masks, picking the target by the kind captured at construction. Only the first mask goes
 * through updateChangedFlags with bit 0 set; every argument is passed, so changedExtra is not. The
 * second constructor takes the same values with flag and modifier in the opposite order and
 * forwards them unchanged. Call sites using either argument order therefore build identical
 * objects.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.components.ImTag
import im.app.ui.components.WatermarkLayer

// Restart lambda shared by CiteBadge (kind 0), ImTag (kind 1) and WatermarkLayer (other kinds).
class MarkdownTagContent : Function2<Any?, Any?, Any> {
    private val text: String
    private val modifier: Modifier
    private val flag: Boolean
    private val changed: Int
    private val changedExtra: Int
    /**
     * Only 0 and 1 are matched explicitly; any other value falls through to WatermarkLayer.
     */
    private val kind: Int

    /**
     * Each branch casts p1 to ComposerImpl, so a different first argument throws
     * ClassCastException before anything is called.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val updateChangedFlags = updateChangedFlags(changed or 1)
                (@androidx.compose.runtime.Composable { CiteBadge(text, flag, modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
                return Unit
            }
            1 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val updateChangedFlags = updateChangedFlags(changed or 1)
                (@androidx.compose.runtime.Composable { ImTag(text, flag, modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
                return Unit
            }
            else -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val updateChangedFlags = updateChangedFlags(changed or 1)
                (@androidx.compose.runtime.Composable { WatermarkLayer(text, modifier, flag) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
                return Unit
            }
        }
    }

    constructor(text: String, modifier: Modifier, flag: Boolean, changed: Int, changedExtra: Int, kind: Int) {
        this.kind = kind
        this.text = text
        this.modifier = modifier
        this.flag = flag
        this.changed = changed
        this.changedExtra = changedExtra
    }

    constructor(text: String, flag: Boolean, modifier: Modifier, changed: Int, changedExtra: Int, kind: Int) :
        this(text, modifier, flag, changed, changedExtra, kind)
}
