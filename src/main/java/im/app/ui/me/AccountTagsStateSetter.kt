/*
 * Adapts untyped two-argument callbacks to Compose state. Each class casts both arguments to fixed
 * types, combines them into one value and assigns that value to its MutableState, so readers of
 * the state see the new value. A null or wrongly typed argument makes a cast throw before the
 * state changes.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ui.media.Convert.Downloading
import im.core.model.PersonTag
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantTurn

internal class AccountTagsStateSetter(private val r: MutableState<Pair<PersonTag, String>?>) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val t = first as PersonTag
        val value = second as String
        r.value = t to value
    }
}

internal class AssistantActionStateSetter(
    private val r: MutableState<Pair<AssistantTurn, AssistantAction>?>,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val t = first as AssistantTurn
        val action = second as AssistantAction
        r.value = t to action
    }
}

// Stores the turn's id together with the given list.
internal class AssistantTurnListStateSetter(
    private val r: MutableState<Pair<Long?, List<*>>?>,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val t = first as AssistantTurn
        val list = second as List<*>
        // Only the turn's id is kept, not the turn itself.
        r.value = t.id to list
    }
}

/**
 * The in-projection accepts states declared with any supertype of Downloading.
 */
internal class DownloadProgressStateSetter(private val r: MutableState<in Downloading>) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val current = first as Long
        val total = second as Long
        r.value = Downloading(current, total)
    }
}
