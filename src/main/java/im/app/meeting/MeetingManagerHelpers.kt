/*
 * Small Compose helpers that each bundle a few composer calls into one. Several close the current
 * group with composer.end and then open a replace group keyed by an int before reading a
 * remembered value, a state, or its changed flag. Callers must close those groups with matching
 * end calls. The setter helpers apply a measure policy and resolved composition locals to a node,
 * then return the composite key hash setter for the caller to apply next. The rest build sheet
 * actions, add to an int state, fill a JSON object builder or build a label string.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.node.ComposeUiNode

import im.app.ui.components.SheetAction

import kotlinx.serialization.json.JsonObjectBuilder

import kotlinx.serialization.json.put

/** Emits a fixed-width spacer and returns a row weight modifier. */
internal fun RowScope.spacerWeight(c: Modifier.Companion, width: Float, composer: ComposerImpl, spacerWeight: Float): Modifier {
    // The spacer is emitted first, so it comes before whatever element the caller gives the
    // returned weight modifier.
    (::Spacer as (Modifier, Composer, Int) -> Unit)(c.width(width.dp), composer, 0)
    return c.weight(spacerWeight)
}

internal fun endSheetAction(composer: ComposerImpl, end: Boolean, title: String, flag: Boolean, action: () -> Unit): SheetAction {
    composer.end(end)
    return SheetAction(title, flag, action)
}

internal fun endSheetActions(composer: ComposerImpl, isApp: Boolean, canApply: String, canApply2: Boolean, androidPath: () -> Unit): List<SheetAction> {
    composer.end(isApp)
    return listOf(SheetAction(canApply, canApply2, androidPath))
}

internal fun addToIntState(state: MutableIntState, bits: Int) {
    // Each call adds to the current value, so the effect accumulates; for example, 3 plus bits of
    // 4 gives 7.
    state.intValue += bits
}

internal fun readIntAndReplace(state: MutableIntState, composer: ComposerImpl, composeValue: Int): Int? {
    // The value is read before the replace group starts, so it reflects the state at call time,
    // and it is never null even though the return type allows null.
    val value: Int? = state.intValue
    composer.startReplaceGroup(composeValue)
    return value
}

internal fun rememberReplaced(key: Int, composeValue: Int, composer: ComposerImpl): Any? {
    // Opens two nested replace groups, outer key then inner composeValue, and reads the remembered
    // slot inside the inner one, so the caller must end both.
    composer.startReplaceGroup(key)
    composer.startReplaceGroup(composeValue)
    return composer.rememberedValue()
}

internal fun jsonOf(t: String, n: String): JsonObjectBuilder {
    val builder = JsonObjectBuilder()
    builder.put(t, n)
    return builder
}

internal fun buildLabel(o: Any?, value: String, s: Long, key: String): String {
    // throwOnFailure rethrows if o holds a failed Result. Otherwise the label joins value, s and
    // key; for example, "a", 5 and "b" give "a5b".
    (o as? Result<*>)?.getOrThrow()
    return StringBuilder(value).append(s).append(key).toString()
}

internal fun columnSetter(
    composer: ComposerImpl,
    columnMeasurePolicy: ColumnMeasurePolicy,
    mapComposer: ComposerImpl,
    map: PersistentCompositionLocalMap
): Any {
    Updater<ComposeUiNode>(composer).set(columnMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
    Updater<ComposeUiNode>(mapComposer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
    return ComposeUiNode.Companion.SetCompositeKeyHash
}

internal fun rowSetter(
    composer: ComposerImpl,
    measurePolicy: RowMeasurePolicy,
    mapComposer: ComposerImpl,
    map: PersistentCompositionLocalMap
): Any {
    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
    Updater<ComposeUiNode>(mapComposer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
    return ComposeUiNode.Companion.SetCompositeKeyHash
}

internal fun endChangedState(composer: ComposerImpl, isValue: Boolean, composeValue: Int, state: MutableState<*>): Boolean {
    composer.end(isValue)
    composer.startReplaceGroup(composeValue)
    // Returns whether state differs from what the composer has stored at this slot, which tells
    // the caller whether to recompute.
    return composer.changed(state)
}

internal fun endReadState(composer: ComposerImpl, isValue: Boolean, composeValue: Int, state: MutableState<*>): Any? {
    composer.end(isValue)
    composer.startReplaceGroup(composeValue)
    return state.value
}

internal fun endRemember(composeValue: Int, composer: ComposerImpl): Any? {
    // Always passes false to end, unlike endChangedState and endReadState, which take the flag
    // from the caller.
    composer.end(false)
    composer.startReplaceGroup(composeValue)
    return composer.rememberedValue()
}
