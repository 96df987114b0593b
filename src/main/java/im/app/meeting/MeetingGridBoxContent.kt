/*
 * Composes one pager page of meeting tiles inside a constraints scope. It derives a single tile
 * width from the space available, then emits a column node holding one row node per pair of tenant
 * ids. Each tile is a 16:9 box showing Tile with the small stream. Every node is started, set up
 * and ended on the composer by hand, so the start and end calls have to stay paired and in reverse
 * order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package im.app.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.comparisons.minOf

/** Lays out one pager page as rows of two 16:9 tiles, sized to fit both width and height. */
class MeetingGridBoxContent(
    private val ids: List<Long>,
    private val meetings: MeetingManager,
    private val ui: MeetingManager.Ui,
    private val names: Map<Long, String>,
    private val selfTenant: Long,
    private val active: Boolean,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) {
        val boxWithConstraintsScope = p1
        val `$composer` = p2 as ComposerImpl
        val `$dirty` = p3
        var `$dirty1` = `$dirty`
        // The composer is asked whether the scope changed only when the caller's flags in bits 1–2
        // say nothing about it; the answer is recorded as 4 for changed or 2 for unchanged.
        if (`$dirty` and 0b110 == 0) {
            `$dirty1` = `$dirty` or if (`$composer`.changed(boxWithConstraintsScope)) 4 else 2
        }
        // The body is skipped only when the masked flags equal 0b10010 and the composer allows
        // skipping; any other case re-emits the whole grid.
        if (`$dirty1` and 0b10011 != 0b10010 || !`$composer`.skipping) {
            // Two tiles share the width with a 4 dp gap between them; e.g. 400 dp wide gives (400
            // − 4) / 2 = 198 dp each.
            val width = Dp((boxWithConstraintsScope.maxWidth.value - 4f) / 2f)
            // This bound assumes two rows with a 4 dp gap and turns the row height into a width at
            // 16:9; e.g. 300 dp high gives 148 dp of height, or about 263 dp of width.
            val byHeight = Dp((boxWithConstraintsScope.maxHeight.value - 4f) / 2f * 16f / 9f)
            // The smaller bound wins, so the examples above give 198 dp wide by about 111 dp high,
            // which fits both ways.
            val tileWidth = minOf(width, byHeight)

            // Column node
            val columnPolicy = ColumnMeasurePolicy(Arrangement.spacedBy(4.dp), Alignment.Start)
            // The key hash, locals and modifier are read before the node starts; the row and tile
            // boxes repeat this same sequence.
            val columnKeyHash = `$composer`.compoundKeyHash
            val columnLocals = `$composer`.currentCompositionLocalScope()
            val columnModifier = `$composer`.materialize(Modifier)
            // A new layout node is created on first composition and the existing one is reused on
            // recomposition; the measure policy, locals, key hash and modifier are then applied to
            // it.
            `$composer`.startReusableNode()
            if (`$composer`.inserting) {
                `$composer`.createNode(ComposeUiNode.Constructor)
            } else {
                `$composer`.useNode()
            }
            Updater<ComposeUiNode>(`$composer`).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(`$composer`).set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
            // The composite key hash is written only on insertion or when the remembered value
            // differs from the current hash.
            Updater<ComposeUiNode>(`$composer`).set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
            Updater<ComposeUiNode>(`$composer`).set(columnModifier, ComposeUiNode.SetModifier)
            // Opens a replaceable group around the varying number of rows; the end(false) before
            // the column's end(true) closes it.
            `$composer`.startReplaceGroup(1347399290)
            // chunked(2) pairs the ids in order, so an odd count leaves one tile in the last row,
            // and an empty list gives an empty column.
            for (row in ids.chunked(2)) {
                // Row node
                val rowPolicy = RowMeasurePolicy(Arrangement.spacedBy(4.dp), Alignment.Top)
                val rowKeyHash = `$composer`.compoundKeyHash
                val rowLocals = `$composer`.currentCompositionLocalScope()
                val rowModifier = `$composer`.materialize(Modifier)
                `$composer`.startReusableNode()
                if (`$composer`.inserting) {
                    `$composer`.createNode(ComposeUiNode.Constructor)
                } else {
                    `$composer`.useNode()
                }
                Updater<ComposeUiNode>(`$composer`).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(`$composer`).set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(`$composer`).set(rowKeyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(`$composer`).set(rowModifier, ComposeUiNode.SetModifier)
                `$composer`.startReplaceGroup(1005093729)
                for (tenant in row) {
                    // Each tile box is keyed by its tenant id
                    `$composer`.startMovableGroup(1342643671, tenant)
                    // Width comes from the shared tileWidth and height follows from the 16:9
                    // ratio, so every tile on a page is the same size.
                    val tileModifier = Modifier.width(tileWidth).aspectRatio(16f / 9f)
                    val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val boxKeyHash = `$composer`.compoundKeyHash
                    val boxLocals = `$composer`.currentCompositionLocalScope()
                    val boxModifier = `$composer`.materialize(tileModifier)
                    `$composer`.startReusableNode()
                    if (`$composer`.inserting) {
                        `$composer`.createNode(ComposeUiNode.Constructor)
                    } else {
                        `$composer`.useNode()
                    }
                    Updater<ComposeUiNode>(`$composer`).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(`$composer`).set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater<ComposeUiNode>(`$composer`).set(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater<ComposeUiNode>(`$composer`).set(boxModifier, ComposeUiNode.SetModifier)
                    // Tile gets the small stream and the page's active flag; the two trailing
                    // integers are fixed composer flags passed straight through.
                    (::Tile as (MeetingManager, MeetingManager.Ui, Long, Map<Long, String>, Long, MeetingEngine.Stream?, Boolean, Boolean, (() -> Unit)?, Composer, Int) -> Unit)(
                        meetings,
                        ui,
                        tenant,
                        names,
                        selfTenant,
                        MeetingEngine.Stream.SMALL,
                        active,
                        false,
                        null,
                        `$composer`,
                        12779520,
                    )
                    // end(true) closes the box node, then end(false) closes the movable group,
                    // which is the reverse of the order they were opened in.
                    `$composer`.end(true)
                    `$composer`.end(false)
                }
                // Closes the row's replaceable group, then the row node.
                `$composer`.end(false)
                `$composer`.end(true)
            }
            // Closes the outer replaceable group, then the column node, matching the openings
            // before the loop.
            `$composer`.end(false)
            `$composer`.end(true)
        } else {
            // When skipping, the existing grid is kept as it is and no node is touched.
            `$composer`.skipToGroupEnd()
        }
    }
}
