/*
 * Builds the body of a date-and-time bottom sheet: a bar with the title and dismiss and confirm
 * actions, then a vertically scrolling column holding a date picker and, unless the event is
 * all-day, a time input. The sheet handle and the picker states come in from the caller. The two
 * actions are remembered in the composition and rebuilt only when the sheet or the values they
 * capture change. Each layout node is emitted in the same fixed order: open a reusable node,
 * create or reuse it, then set its measure policy, composition locals, key hash and modifier.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(ExperimentalMaterial3Api::class, InternalComposeApi::class)

package im.app.ui.calendar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Updater
import androidx.compose.runtime.cache
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import im.app.ui.announce.AnnouncementsLambda14
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheetScope

import java.time.LocalDate

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4

/**
 * Holds the values captured from the caller; the same dateState and timeState instances go both to
 * the pickers and to the confirm action.
 */
internal class `CalendarEditScreenKt$DateTimeSheet$1`(
    @JvmField val `$title`: String,
    @JvmField val `$dateState`: DatePickerState,
    @JvmField val `$date`: LocalDate,
    @JvmField val `$allDay`: Boolean,
    @JvmField val `$timeState`: TimePickerState,
    @JvmField val `$onConfirm`: Function1<*, *>,
) : Function4<ColumnScopeInstance, ImBottomSheetScope, ComposerImpl, Number, Unit> {
    override fun invoke(
        scope: ColumnScopeInstance,
        sheet: ImBottomSheetScope,
        composer: ComposerImpl,
        changed: Number
    ) {
        var dirty = changed.toInt()
        // When bits 0x30 are clear, no verdict on sheet has been recorded yet, so it is compared
        // here: bit 0x40 picks changedInstance over changed, and the result sets 32 for changed or
        // 16 for unchanged.
        if ((dirty and 0x30) == 0) {
            val sheetChanged =
                if ((dirty and 0x40) == 0) composer.changed(sheet) else composer.changedInstance(sheet)
            dirty = dirty or if (sheetChanged) 32 else 16
        }
        // Skips only when bits 0x80 and 0x10 are set, bit 0x01 is clear and the composer allows
        // skipping; for example dirty = 0x90 gives 0x90 & 0x91 = 144 and skips, while dirty = 0xA0
        // (sheet changed) gives 0x80 and recomposes.
        if ((dirty and 0x91) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Dismiss action, remembered per sheet instance.
            composer.startReplaceGroup(5004770)
            // A sheetDirty of 32 means the sheet argument was found changed; when bit 0x40 is set,
            // the instance is also compared again against the stored one.
            val sheetDirty = dirty and 0x70
            val sheetInvalid = sheetDirty == 32 || ((dirty and 0x40) != 0 && composer.changedInstance(sheet))
            var dismiss = composer.rememberedValue()
            val empty = Composer.Empty
            // The stored dismiss action is reused unless the sheet changed or nothing has been
            // stored in this slot yet.
            if (sheetInvalid || dismiss === empty) {
                dismiss = { sheet.dismiss() }
                composer.updateRememberedValue(dismiss)
            }
            val onDismiss = dismiss as Function0<*>
            composer.endReplaceGroup()

            // Confirm action, remembered against the picker states and callbacks.
            composer.startReplaceGroup(-1224400529)
            val dateState = `$dateState`
            val date = `$date`
            val allDay = `$allDay`
            val timeState = `$timeState`
            // Plain or evaluates every changed call, so each captured value is compared and
            // recorded on every pass; short-circuiting would skip some of those slot writes.
            val stateChanged = composer.changed(dateState) or composer.changedInstance(date) or
                composer.changed(allDay) or composer.changedInstance(timeState)
            val invalid = (sheetDirty == 32 || ((dirty and 0x40) != 0 && composer.changedInstance(sheet))) or
                stateChanged or composer.changed(`$onConfirm`)
            var confirm = composer.rememberedValue()
            // A new confirm action is built when the sheet, either picker state, the date, the
            // all-day flag or onConfirm changed, or on first composition.
            if (invalid || confirm === empty) {
                confirm = AnnouncementsLambda14(
                    dateState, date, `$allDay`, `$timeState`, sheet, `$onConfirm` as (Long) -> Unit
                )
                composer.updateRememberedValue(confirm)
            }
            val onSave = confirm as Function0<*>
            composer.endReplaceGroup()

            // SheetBar receives the title and both remembered actions, so the actions keep their
            // identity across recompositions while their inputs stay the same.
            (::SheetBar as (String, () -> Unit, () -> Unit, Composer, Int) -> Unit)(`$title`, onDismiss as () -> Unit, onSave as () -> Unit, composer, 0)

            // Scrollable column holding the pickers.
            val companion = Modifier
            // The column fills the width, grows up to 620 dp tall and scrolls vertically beyond
            // that, with its scroll state remembered in this composition.
            val columnModifier = companion.fillMaxWidth(1.0f).heightIn(max = 620.dp).verticalScroll(
                composer.cache(false) { ScrollState(0) }
            )
            val columnPolicy = ColumnMeasurePolicy(Arrangement.Top, Alignment.Start)
            val columnHash = composer.compoundKeyHash
            val columnLocals = composer.currentCompositionLocalMap
            val columnMaterialized = composer.materialize(columnModifier)
            val constructor = ComposeUiNode.Constructor
            // createNode runs on first insertion and useNode on recomposition; the setters that
            // follow write into whichever node was selected here.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater<ComposeUiNode>(composer).set(columnLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written on insertion or when the remembered hash differs, so
            // recompositions where it is unchanged skip the write.
            if (composer.inserting || composer.rememberedValue() != columnHash) {
                composer.updateRememberedValue(columnHash); composer.apply(columnHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            Updater<ComposeUiNode>(composer).set(columnMaterialized, setModifier)

            // Centered box for the date picker.
            val centerBoxModifier = companion.fillMaxWidth(1.0f)
            val center = Alignment.Center
            val centerBoxPolicy = maybeCachedBoxMeasurePolicy(center, false)
            val centerBoxHash = composer.compoundKeyHash
            val centerBoxLocals = composer.currentCompositionLocalMap
            val centerBoxMaterialized = composer.materialize(centerBoxModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(centerBoxPolicy, setMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(centerBoxLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != centerBoxHash) {
                composer.updateRememberedValue(centerBoxHash); composer.apply(centerBoxHash, setKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(centerBoxMaterialized, setModifier)

            // Horizontally scrollable box so the fixed-width picker fits narrow screens.
            val scrollBoxModifier = companion.horizontalScroll(composer.cache(false) { ScrollState(0) })
            val scrollBoxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val scrollBoxHash = composer.compoundKeyHash
            val scrollBoxLocals = composer.currentCompositionLocalMap
            val scrollBoxMaterialized = composer.materialize(scrollBoxModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(scrollBoxPolicy, setMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(scrollBoxLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != scrollBoxHash) {
                composer.updateRememberedValue(scrollBoxHash); composer.apply(scrollBoxHash, setKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(scrollBoxMaterialized, setModifier)
            // DatePicker works on dateState and gets the fixed DATE_PICKER_WIDTH, which the
            // horizontally scrolling parent allows to be wider than the screen.
            (@Composable {
                DatePicker(
                dateState,
                companion.width(DATE_PICKER_WIDTH),
                title = null, headline = null, showModeToggle = false
            ) } as (Composer, Int) -> Unit)(composer, 224304)
            composer.endNode(); composer.endNode(); composer.startReplaceGroup(-1352298272)

            // Time input only for events that are not all-day.
            if (!allDay) {
                (@Composable { Divider() } as (Composer, Int) -> Unit)(composer, 0)
                // Mask 5 leaves start and end padding at their defaults, so only the 16 dp top and
                // 24 dp bottom values apply.
                val timeBoxModifier = companion.fillMaxWidth(1.0f).padding(
                    top = 16.dp, bottom = 24.dp
                )
                val timeBoxPolicy = maybeCachedBoxMeasurePolicy(center, false)
                val timeBoxHash = composer.compoundKeyHash
                val timeBoxLocals = composer.currentCompositionLocalMap
                val timeBoxMaterialized = composer.materialize(timeBoxModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(timeBoxPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(timeBoxLocals, setLocals)
                if (composer.inserting || composer.rememberedValue() != timeBoxHash) {
                    composer.updateRememberedValue(timeBoxHash); composer.apply(timeBoxHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(timeBoxMaterialized, setModifier)
                // TimeInput is bound to the same timeState instance that the confirm action
                // captured.
                (@Composable { TimeInput(timeState) } as (Composer, Int) -> Unit)(composer, 0)
                // Closes the time box node opened in this branch, so the groups stay balanced
                // whether or not the branch runs.
                composer.endNode()
            }
            composer.endReplaceGroup()
            // The final end(true) closes the column node opened right after SheetBar.
            composer.endNode()
        }
    }
}
