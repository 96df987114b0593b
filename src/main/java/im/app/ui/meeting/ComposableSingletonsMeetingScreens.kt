/*
 * Holds prebuilt composable lambdas for the meeting screens, each a ComposableLambdaImpl with a
 * fixed integer key, kept in top-level vals so each is created once. Five are lazy-list item
 * bodies: three BandTitle section headings, a 360-tall box with an empty state, and a 48-tall box
 * with a centered spinner. One is a row body drawing an ImTag, and one draws nothing. Every body
 * checks its changed bits against composer.skipping and calls skipToGroupEnd when nothing needs
 * drawing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package im.app.ui.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.node.ComposeUiNode

import com.jk.im.R

import im.app.ui.components.EmptyState
import im.app.ui.components.ImTag
import im.app.ui.components.Spinner

/**
 * The body runs unless changed masked with 17 equals 16 while the composer is skipping. For
 * example, changed = 16 gives 16 and 17 = 16, so a skipping composer jumps to the group end, while
 * changed = 17 or 0 gives 17 or 0 and the heading is drawn. The other item and row bodies use the
 * same test.
 */
internal val lambda_neg_433680862: ComposableLambdaImpl = ComposableLambdaImpl(
    -433680862,
    false,
    { _: LazyItemScopeImpl, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping)
            (::BandTitle as (String, Composer, Int) -> Unit)("即将开始", composer, 6)
        else
            composer.skipToGroupEnd()
        Unit
    }
)
internal val lambda_432410713: ComposableLambdaImpl = ComposableLambdaImpl(
    432410713,
    false,
    { _: LazyItemScopeImpl, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping)
            (::BandTitle as (String, Composer, Int) -> Unit)("进行中", composer, 6)
        else
            composer.skipToGroupEnd()
        Unit
    }
)
internal val lambda_neg_1802634086: ComposableLambdaImpl = ComposableLambdaImpl(
    -1802634086,
    false,
    { _: LazyItemScopeImpl, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            // Full-width box holding the empty-list placeholder
            val modifier: Modifier = Modifier.fillMaxWidth(1f).height(360.dp)
            val policy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val compoundKeyHash = composer.compoundKeyHash
            val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
            val materialized = composer.materialize(modifier)
            val constructor = ComposeUiNode.Constructor
            // A node group must be open before the Updater calls below write into it. An inserting
            // composition creates a new ComposeUiNode from the constructor, while recomposition
            // reuses the existing node through useNode.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The compound key hash is remembered in the slot table and pushed to the node only on
            // first insertion or when it has changed, so recompositions with the same hash leave
            // the node alone.
            if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                composer.updateRememberedValue(compoundKeyHash)
                composer.apply(compoundKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            // EmptyState becomes the box's only child because it is emitted between node creation
            // and end(true). end(true) closes the node group that startReusableNode opened, and
            // leaving it out would unbalance the group.
            (@androidx.compose.runtime.Composable { EmptyState(R.drawable.ic_videocam, "还没有会议", null, null, null, Modifier, null, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 48)
            composer.end(true)
        } else
            composer.skipToGroupEnd()
        Unit
    }
)
internal val lambda_257288411: ComposableLambdaImpl = ComposableLambdaImpl(
    257288411,
    false,
    { _: LazyItemScopeImpl, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping)
            (::BandTitle as (String, Composer, Int) -> Unit)("历史会议", composer, 6)
        else
            composer.skipToGroupEnd()
        Unit
    }
)
internal val lambda_529809028: ComposableLambdaImpl = ComposableLambdaImpl(
    529809028,
    false,
    { _: LazyItemScopeImpl, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            // Full-width box with a centered loading spinner
            val modifier: Modifier = Modifier.fillMaxWidth(1f).height(48.dp)
            // Follows the same node sequence as the empty-state box, but is 48 tall and centers
            // its content.
            val policy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
            val compoundKeyHash = composer.compoundKeyHash
            val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
            val materialized = composer.materialize(modifier)
            val constructor = ComposeUiNode.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                composer.updateRememberedValue(compoundKeyHash)
                composer.apply(compoundKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            // The spinner is the single child, after which end(true) closes the node.
            (@androidx.compose.runtime.Composable { Spinner(20.dp, Color.Unspecified) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
            composer.end(true)
        } else
            composer.skipToGroupEnd()
        Unit
    }
)
/**
 * Takes no scope and uses mask 3 against 2, so changed = 2 on a skipping composer skips the group,
 * and every other case returns without emitting anything.
 */
internal val lambda_1567814665: ComposableLambdaImpl = ComposableLambdaImpl(
    1567814665,
    false,
    { composer: ComposerImpl, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping)
            Unit
        else
            composer.skipToGroupEnd()
        Unit
    }
)
internal val lambda_1466936138: ComposableLambdaImpl = ComposableLambdaImpl(
    1466936138,
    false,
    { _: RowScope, composer: ComposerImpl, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping)
            // Row content that draws a single ImTag with a fixed label, under the same mask-17
            // skip test as the item bodies.
            (@androidx.compose.runtime.Composable { ImTag("主持人", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
        else
            composer.skipToGroupEnd()
        Unit
    }
)
