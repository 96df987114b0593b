/*
 * Packs three Compose content bodies into one Function3 and picks one by classId: the camera,
 * voice and flip row of the call screen, a switch row for tag-based recommendations, and one
 * release entry with version, tags and notes. The constructor fields are untyped and cast per
 * branch, so ui, actions and calls hold call state, actions and manager for 0; a two-argument
 * function, a coroutine scope and a callback for 1; and a release entry, colors and detail text
 * for every other classId. Each body first reads the changed flags and skips the whole group when
 * nothing changed and the composer allows skipping.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalComposeApi::class)

package im.app.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jk.im.R

import im.app.ui.components.BulletLines
import im.app.ui.components.ImTag
import im.app.ui.components.OptimisticSwitchRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.ReleaseEntry

import kotlinx.coroutines.CoroutineScope

/** Compose 内容 lambda，按 classId 分派：0 通话控制行，1 推荐开关行，2 版本条目。 */
class CallControlsSection(
    private val classId: Int,
    private val ui: Any?,
    private val actions: Any?,
    private val calls: Any?,
    private val canSwitch: Boolean,
) : Function3<Any, Any, Any, Unit> {

    /**
     * Builds the switch-row variant: classId is set to 1 and canSwitch is kept, since branch 1
     * passes it straight to OptimisticSwitchRow with the function, scope and callback stored as
     * ui, actions and calls.
     */
    constructor(canSwitch: Boolean, function: Function2<*, *, *>, scope: CoroutineScope, function1: Function0<*>) : this(1, function, scope, function1, canSwitch)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any, composer: Any, cmp: Any) {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                // Masking with 0x11 and comparing to 16 requires bit 4 set and bit 0 clear: flags
                // 0x10 give 16 and may skip, while 0x11 give 17 and always run the body.
                val changedFlags = (cmp as Number).toInt()
                // 参数未变且可跳过时直接跳过本组
                if (changedFlags and 0x11 == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val state = ui as CallManager.Ui
                    val cameraOff = state.cameraOff
                    // Icon and label both follow cameraOff, so the button always shows the off
                    // variant and its label together.
                    val icon = if (cameraOff) R.drawable.ic_videocam_off else R.drawable.ic_videocam
                    val cameraLabel = if (cameraOff) "摄像头已关" else "摄像头"
                    impl.startReplaceGroup(5004770)
                    val callActions = actions as CallActions
                    // The click lambda is remembered and rebuilt only when actions differs from
                    // the remembered argument or nothing is stored yet, so ToggleButton gets the
                    // same instance across recompositions.
                    val changed = impl.changed(callActions)
                    var cameraClick = impl.rememberedValue()
                    if (changed || cameraClick === Composer.Empty) {
                        cameraClick = CallControlAction(callActions, 2)
                        impl.updateRememberedValue(cameraClick)
                    }
                    impl.endReplaceGroup()
                    (@androidx.compose.runtime.Composable { ToggleButton(icon, cameraLabel, cameraOff, true, cameraClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 0)
                    // For group calls a spacer CONTROL_COLUMN wide replaces the switch-to-voice
                    // button; the two branches use different group keys so their slots are not
                    // mixed up when state.group flips.
                    if (state.group) {
                        impl.startReplaceGroup(763523481)
                        (::Spacer as (Modifier, Composer, Int) -> Unit)(Modifier.width(CONTROL_COLUMN), impl, 0)
                        impl.endReplaceGroup()
                    } else {
                        impl.startReplaceGroup(763601074)
                        impl.startReplaceGroup(5004770)
                        val changedActions = impl.changed(callActions)
                        var audioClick = impl.rememberedValue()
                        if (changedActions || audioClick === Composer.Empty) {
                            audioClick = CallControlAction(callActions, 3)
                            impl.updateRememberedValue(audioClick)
                        }
                        impl.endReplaceGroup()
                        // canSwitch from the constructor is passed through to this button, while
                        // its click lambda is remembered the same way as the camera one.
                        (@androidx.compose.runtime.Composable { ToggleButton(R.drawable.ic_call, "切到语音", false, canSwitch, audioClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 432)
                        impl.endReplaceGroup()
                    }
                    val hasVideo = state.cameraOff.not()
                    // 翻转前后摄像头；摄像头关闭时不可用
                    impl.startReplaceGroup(5004770)
                    val manager = calls as CallManager
                    // changedInstance compares by identity, unlike changed above, so any new
                    // CallManager instance rebuilds the flip lambda.
                    val changedManager = impl.changedInstance(manager)
                    var flipClick = impl.rememberedValue()
                    if (changedManager || flipClick === Composer.Empty) {
                        flipClick = CallManagerLambda0(manager, 3)
                        impl.updateRememberedValue(flipClick)
                    }
                    impl.endReplaceGroup()
                    // The flip button receives hasVideo, so its state follows whether the camera
                    // is on.
                    (@androidx.compose.runtime.Composable { ToggleButton(R.drawable.ic_cameraswitch, "翻转", false, hasVideo, flipClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 432)
                }
            }
            1 -> {
                val impl = composer as ComposerImpl
                val changedFlags = (cmp as Number).toInt()
                if (changedFlags and 0x11 == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // The switch row gets a constant label, canSwitch, false, and the three stored
                    // values cast to a two-argument function, a ContextScope and a zero-argument
                    // callback.
                    (@androidx.compose.runtime.Composable { OptimisticSwitchRow("按这些标签给我推荐",
                        canSwitch,
                        false,
                        ui as suspend (Boolean) -> Unit,
                        actions as CoroutineScope,
                        calls as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 390)
                }
            }
            else -> {
                val impl = composer as ComposerImpl
                val changedFlags = (cmp as Number).toInt()
                if (changedFlags and 0x11 == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // Emits a full-width padded column by hand, holding a row of version, tags and
                    // detail text followed by the release notes.
                    val modifier = Modifier.fillMaxWidth(1f).padding(horizontal = PAGE_GUTTER, vertical = 14.dp)
                    val columnPolicy = ColumnMeasurePolicy(Arrangement.Top, Alignment.Start)
                    val compoundKeyHash = impl.compoundKeyHash
                    val localMap = impl.currentCompositionLocalScope()
                    val columnModifier = impl.materialize(modifier)
                    val constructor = ComposeUiNode.Constructor
                    // A node is created only while inserting; on recomposition useNode reuses the
                    // existing node, so each entry builds its column once.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    // Measure policy and resolved composition locals are written to the current
                    // node through Updater.set.
                    Updater<ComposeUiNode>(impl).set(columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(impl).set(localMap, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // 节点新插入或组合键变化时写回组合键
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        impl.updateRememberedValue(compoundKeyHash)
                        impl.apply(compoundKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(impl).set(columnModifier, setModifier)
                    // The inner row spaces its children 6dp apart and centers them vertically, and
                    // it goes through the same create-or-reuse and key-hash steps as the column.
                    val rowPolicy = RowMeasurePolicy(Arrangement.spacedBy(6.dp), Alignment.CenterVertically)
                    val rowKeyHash = impl.compoundKeyHash
                    val rowLocalMap = impl.currentCompositionLocalScope()
                    val rowModifier = impl.materialize(Modifier)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    Updater<ComposeUiNode>(impl).set(rowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(impl).set(rowLocalMap, setLocals)
                    if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
                        impl.updateRememberedValue(rowKeyHash)
                        impl.apply(rowKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(impl).set(rowModifier, setModifier)
                    val release = ui as ReleaseEntry
                    val colors = actions as ImColors
                    // The version label is versionName prefixed with v, so versionName 2.3.1 shows
                    // as v2.3.1.
                    hubText("v${release.versionName}", Modifier, colors.text, ImType.rowTitle, impl)
                    impl.startReplaceGroup(-1251887940)
                    // canSwitch decides whether the current-version tag is shown; the replace
                    // group is opened even when nothing is emitted, so the slot layout stays the
                    // same either way.
                    if (canSwitch) {
                        (@androidx.compose.runtime.Composable { ImTag("当前版本", true, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 54)
                    }
                    impl.endReplaceGroup()
                    impl.startReplaceGroup(-1251886098)
                    // The forced-update tag appears only when release.forced is true.
                    if (release.forced) {
                        (@androidx.compose.runtime.Composable { ImTag("强制更新", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 6)
                    }
                    impl.endReplaceGroup()
                    // The weighted spacer takes up the row's free width, pushing the detail text
                    // to the end.
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(with(RowScopeInstance) { Modifier.weight(1.0f) }, impl, 0)
                    impl.startReplaceGroup(-1251883235)
                    val detail = calls as String
                    // An empty detail string emits no text, leaving the group empty.
                    if (detail.isNotEmpty()) {
                        hubText(detail, Modifier, colors.text4, ImType.caption, impl)
                    }
                    impl.endReplaceGroup()
                    // This endNode closes the row; the notes below belong to the column, which the
                    // last endNode closes.
                    impl.endNode()
                    val notes = release.notes
                    // With no notes a constant caption is shown; otherwise each note becomes a
                    // bullet line, both using caption style at 20sp line height with 8dp top
                    // padding.
                    if (notes.isEmpty()) {
                        impl.startReplaceGroup(-1250605289)
                        val style = ImType.caption.copy(lineHeight = 20.sp)
                        hubText("问题修复与体验优化", Modifier.padding(top = 8.dp), colors.text3, style, impl)
                        impl.endReplaceGroup()
                    } else {
                        impl.startReplaceGroup(-1250444306)
                        val style = ImType.caption.copy(lineHeight = 20.sp)
                        val notesModifier = Modifier.padding(top = 8.dp)
                        (@androidx.compose.runtime.Composable { BulletLines(notes, style, colors.textBody, colors.text3, notesModifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 24576)
                        impl.endReplaceGroup()
                    }
                    impl.endNode()
                }
            }
        }
    }
}
