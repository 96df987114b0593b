/*
 * Holds the arguments for one of two composables and calls that composable when invoked with a
 * composer and change flags. The constructor used fixes classId, and invoke casts the untyped
 * slots back to the types that constructor stored.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantTurn
import java.time.ZoneId

class ComposeCall : (Any?, Any?) -> Any {
    /**
     * 0 means Answer and 1 means MemoryCard. It decides how invoke reads every slot.
     */
    private val classId: Int
    private val first: Any?
    private val second: Any?
    private val flag: Boolean
    /**
     * Each slot's meaning depends on the constructor, so a change to one constructor needs the
     * matching cast in invoke.
     */
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?
    private val sixth: Any?
    private val seventh: Any?

    constructor(model: AssistantViewModel, turn: AssistantTurn, mid: Boolean, nav: AssistantPageNav, onSaveMemory: (String, Long?) -> Unit, onShare: (Long, String) -> Unit, onQuote: (AssistantTurn) -> Unit, onRegenerate: (Long) -> Unit) : super() {
        this.classId = 0
        this.first = model
        this.second = turn
        // flag carries mid for Answer and muted for MemoryCard.
        this.flag = mid
        this.third = nav
        this.fourth = onSaveMemory
        this.fifth = onShare
        this.sixth = onQuote
        this.seventh = onRegenerate
    }

    /**
     * onClose goes into seventh and onSave into sixth, and invoke passes them back in that same
     * order.
     */
    constructor(memory: AssistantMemory, muted: Boolean, zones: ZoneId, onEdit: () -> Unit, onPath: () -> Unit, onDelete: () -> Unit, onClose: () -> Unit, onSave: (AssistantMemory) -> Unit) : super() {
        this.classId = 1
        this.first = memory
        this.flag = muted
        // The zone is stored here and read back as a nullable ZoneId.
        this.second = zones
        this.third = onEdit
        this.fourth = onPath
        this.fifth = onDelete
        this.seventh = onClose
        this.sixth = onSave
    }
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            // Answer receives the slots in constructor order, with flags from
            // updateChangedFlags(1).
            0 -> { val composer = p1 as ComposerImpl; val changed = p2 as Int; (@Composable { TurnView(first as AssistantViewModel, second as AssistantTurn, third as AssistantPageNav) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(1)) }
            else -> { val composer = p1 as ComposerImpl; val changed = p2 as Int; (@Composable { MemoryCard(first as AssistantMemory, flag, second as ZoneId, third as () -> Unit, fourth as () -> Unit, fifth as () -> Unit, seventh as () -> Unit, sixth as (AssistantMemory) -> Unit) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(1)) }
        }
        return Unit
    }
}
