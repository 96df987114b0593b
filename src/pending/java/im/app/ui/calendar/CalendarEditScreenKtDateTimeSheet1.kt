/*
 * Builds the body of a date-and-time bottom sheet: a bar with the title and dismiss and confirm
 * actions, then a vertically scrolling column holding a date picker and, unless the event is
 * all-day, a time input. The sheet handle and the picker states come in from the caller. The two
 * actions are remembered in the composition and rebuilt only when the sheet or the values they
 * capture change. Each layout node is emitted in the same fixed order: open a reusable node,
 * create or reuse it, then set its measure policy, composition locals, key hash and modifier.
 */
package im.app.ui.calendar

import androidx.camera.view.`PreviewView$$ExternalSyntheticOutline0`
import androidx.compose.animation.`Scale$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.DatePickerKt
import androidx.compose.material3.DatePickerStateImpl
import androidx.compose.material3.TimePickerKt
import androidx.compose.material3.TimePickerStateImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`

import com.vivo.push.g.`c$$ExternalSyntheticOutline0`

import im.app.ui.announce.`AnnouncementsKt$$ExternalSyntheticLambda14`
import im.app.ui.components.ComponentsKt
import im.app.ui.components.`SheetsKt$ImBottomSheet$sheetScope$1$1`
import im.app.update.`UpdateDialogKt$$ExternalSyntheticLambda2`

import java.time.LocalDate

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4

/**
 * Holds the values captured from the caller; the same dateState and timeState instances go both to
 * the pickers and to the confirm action.
 */
class `CalendarEditScreenKt$DateTimeSheet$1`(
    @JvmField val `$title`: String,
    @JvmField val `$dateState`: DatePickerStateImpl,
    @JvmField val `$date`: LocalDate,
    @JvmField val `$allDay`: Boolean,
    @JvmField val `$timeState`: TimePickerStateImpl,
    @JvmField val `$onConfirm`: Function1<*, *>,
) : Function4<ColumnScopeInstance, `SheetsKt$ImBottomSheet$sheetScope$1$1`, ComposerImpl, Number, Unit> {
    override fun invoke(
        scope: ColumnScopeInstance,
        sheet: `SheetsKt$ImBottomSheet$sheetScope$1$1`,
        composer: ComposerImpl,
        changed: Number
    ) {
        var dirty = `c$$ExternalSyntheticOutline0`.m(changed, scope, "\$this\$ImBottomSheet", sheet, "sheet")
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
            val empty = `Composer$Companion`.Empty
            // The stored dismiss action is reused unless the sheet changed or nothing has been
            // stored in this slot yet.
            if (sheetInvalid || dismiss === empty) {
                dismiss = `UpdateDialogKt$$ExternalSyntheticLambda2`(sheet, 3)
                composer.updateRememberedValue(dismiss)
            }
            val onDismiss = dismiss as Function0<*>
            composer.end(false)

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
                confirm = `AnnouncementsKt$$ExternalSyntheticLambda14`(
                    dateState, date, `$allDay`, `$timeState`, sheet, `$onConfirm`
                )
                composer.updateRememberedValue(confirm)
            }
            val onSave = confirm as Function0<*>
            composer.end(false)

            // SheetBar receives the title and both remembered actions, so the actions keep their
            // identity across recompositions while their inputs stay the same.
            CalendarEditScreenKt.SheetBar(`$title`, onDismiss, onSave, composer, 0)

            // Scrollable column holding the pickers.
            val companion = `Modifier$Companion`.`$$INSTANCE`
            // The column fills the width, grows up to 620 dp tall and scrolls vertically beyond
            // that, with its scroll state remembered in this composition.
            val columnModifier = ImageKt.`verticalScroll$default`(
                SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 620.0f, 1),
                ImageKt.rememberScrollState(composer)
            )
            val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, `Alignment$Companion`.Start, composer, 0)
            val columnHash = composer.compoundKeyHash
            val columnLocals = composer.currentCompositionLocalScope()
            val columnMaterialized = Modifier_jvmKt.materializeModifier(composer, columnModifier)
            val constructor = `ComposeUiNode$Companion`.Constructor
            // createNode runs on first insertion and useNode on recomposition; the setters that
            // follow write into whichever node was selected here.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
            val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
            val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            // The key hash is written on insertion or when the remembered hash differs, so
            // recompositions where it is unchanged skip the write.
            if (composer.inserting || composer.rememberedValue() != columnHash) {
                `PreviewView$$ExternalSyntheticOutline0`.m(columnHash, composer, columnHash, setKeyHash)
            }
            val setModifier = `ComposeUiNode$Companion`.SetModifier
            AnchoredGroupPath.set_impl(composer, columnMaterialized, setModifier)

            // Centered box for the date picker.
            val centerBoxModifier = SizeKt.fillMaxWidth(companion, 1.0f)
            val center = `Alignment$Companion`.Center
            val centerBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
            val centerBoxHash = composer.compoundKeyHash
            val centerBoxLocals = composer.currentCompositionLocalScope()
            val centerBoxMaterialized = Modifier_jvmKt.materializeModifier(composer, centerBoxModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, centerBoxPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, centerBoxLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != centerBoxHash) {
                `PreviewView$$ExternalSyntheticOutline0`.m(centerBoxHash, composer, centerBoxHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, centerBoxMaterialized, setModifier)

            // Horizontally scrollable box so the fixed-width picker fits narrow screens.
            val scrollBoxModifier = ImageKt.`horizontalScroll$default`(companion, ImageKt.rememberScrollState(composer))
            val scrollBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.TopStart, false)
            val scrollBoxHash = composer.compoundKeyHash
            val scrollBoxLocals = composer.currentCompositionLocalScope()
            val scrollBoxMaterialized = Modifier_jvmKt.materializeModifier(composer, scrollBoxModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, scrollBoxPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, scrollBoxLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != scrollBoxHash) {
                `PreviewView$$ExternalSyntheticOutline0`.m(scrollBoxHash, composer, scrollBoxHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, scrollBoxMaterialized, setModifier)
            // DatePicker works on dateState and gets the fixed DATE_PICKER_WIDTH, which the
            // horizontally scrolling parent allows to be wider than the screen.
            DatePickerKt.DatePicker(
                dateState,
                SizeKt.width_3ABfNKs(companion, CalendarEditScreenKt.DATE_PICKER_WIDTH),
                null, null, null, false, null, composer, 224304
            )
            `Scale$$ExternalSyntheticOutline0`.m(-1352298272, composer, true, true)

            // Time input only for events that are not all-day.
            if (!allDay) {
                ComponentsKt.Divider(null, composer, 0, 1)
                // Mask 5 leaves start and end padding at their defaults, so only the 16 dp top and
                // 24 dp bottom values apply.
                val timeBoxModifier = OffsetKt.`padding_qDBjuR0$default`(
                    SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 16.0f, 0.0f, 24.0f, 5
                )
                val timeBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                val timeBoxHash = composer.compoundKeyHash
                val timeBoxLocals = composer.currentCompositionLocalScope()
                val timeBoxMaterialized = Modifier_jvmKt.materializeModifier(composer, timeBoxModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                AnchoredGroupPath.set_impl(composer, timeBoxPolicy, setMeasurePolicy)
                AnchoredGroupPath.set_impl(composer, timeBoxLocals, setLocals)
                if (composer.inserting || composer.rememberedValue() != timeBoxHash) {
                    `PreviewView$$ExternalSyntheticOutline0`.m(timeBoxHash, composer, timeBoxHash, setKeyHash)
                }
                AnchoredGroupPath.set_impl(composer, timeBoxMaterialized, setModifier)
                // TimeInput is bound to the same timeState instance that the confirm action
                // captured.
                TimePickerKt.TimeInput(0, null, timeState, composer, null)
                // Closes the time box node opened in this branch, so the groups stay balanced
                // whether or not the branch runs.
                composer.end(true)
            }
            composer.end(false)
            // The final end(true) closes the column node opened right after SheetBar.
            composer.end(true)
        }
    }
}
