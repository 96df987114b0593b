/*
 * Draws six composable bodies for the call screen and several contact and organisation screens,
 * selected by classId inside invoke. The call-control body reads a CallManager.Ui snapshot to draw
 * mute, hang-up and speaker buttons. Each button's callback is remembered and rebuilt only when
 * the CallManager instance changes. The two BoxWithConstraints bodies size their output from the
 * box's maximum width and height: one draws an avatar, the other an image placeholder with an
 * optional caption. The remaining bodies fill list or menu rows from the captured ui and calls
 * values. In those bodies the connecting flag acts as a general on/off switch rather than a call
 * state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalComposeApi::class)

package im.app.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.assistant.ConditionalCall
import im.app.ui.components.Avatar
import im.app.ui.components.EntryTileColors
import im.app.ui.components.ImIcon
import im.app.ui.components.MenuRow
import im.app.ui.contacts.EntryRow
import im.app.ui.org.OrgTreeScreenLambda9
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.Badge
import im.core.presentation.MemberForm
import im.core.protocol.CallParticipant

/**
 * The fields are untyped because each classId reinterprets ui and calls differently: a Ui snapshot
 * and a manager, an avatar URL and a participant, a caption and colours, a list and a click
 * handler, or two MutableStates.
 */
class CallActivityKtControls7 private constructor(
    private val classId: Int,
    private val ui: Any?,
    private val calls: Any?,
    private val connecting: Boolean,
) : Function3<Any?, Any?, Any?, Unit> {

    /**
     * This constructor always selects the call-control body (classId 0). The other two
     * constructors differ only in argument order.
     */
    constructor(ui: CallManager.Ui, manager: CallManager, connecting: Boolean) :
        this(0, ui, manager, connecting)

    constructor(ui: Any?, connecting: Boolean, calls: Any?, classId: Int) :
        this(classId, ui, calls, connecting)

    constructor(connecting: Boolean, ui: Any?, calls: Any?, classId: Int) :
        this(classId, ui, calls, connecting)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (classId) {
            // Each branch casts p1 to the scope type its body expects, so a caller must pass a
            // scope that matches the classId, or the cast throws.
            0 -> LambdaControls(p1 as RowScope, p2 as ComposerImpl, (p3 as Number).toInt())
            1 -> TileAvatar(p1 as BoxWithConstraintsScopeImpl, p2 as ComposerImpl, (p3 as Number).toInt())
            2 -> ImagePlaceholder(p1 as BoxWithConstraintsScopeImpl, p2 as ComposerImpl, (p3 as Number).toInt())
            3 -> GroupsEntry(p1 as LazyItemScopeImpl, p2 as ComposerImpl, (p3 as Number).toInt())
            4 -> MemberSection(p1 as ColumnScopeInstance, p2 as ComposerImpl, (p3 as Number).toInt())
            else -> DepartmentSection(p1 as ColumnScopeInstance, p2 as ComposerImpl, (p3 as Number).toInt())
        }
    }

    private fun LambdaControls(scope: RowScope, c: ComposerImpl, changed: Int) {
        // A body reruns unless changed masked with 0x11 equals 16 while the composer is skipping.
        // For example, 16 skips, and 17 forces a rerun.
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val state = ui as CallManager.Ui
            val muted = state.muted
            val icon = if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic
            val label = if (muted) "已静音" else "麦克风"
            c.startReplaceGroup(5004770)
            val manager = calls as CallManager
            val changedMute = c.changedInstance(manager)
            var toggleMute = c.rememberedValue()
            val empty = Composer.Companion.Empty
            // The mute toggle is recreated only when the manager instance differs from the last
            // composition or the slot is still Empty. The speaker and hang-up callbacks below
            // follow the same rule, each in its own replace group.
            if (changedMute || toggleMute == empty) {
                toggleMute = CallManagerLambda0(manager, 4)
                c.updateRememberedValue(toggleMute)
            }
            val onMute = toggleMute as Function0<Unit>
            c.endReplaceGroup()
            (@androidx.compose.runtime.Composable { ToggleButton(icon, label, muted, true, onMute) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 0)
            // While connecting, the hang-up button reads 取消 instead of 挂断, but it calls the same
            // remembered callback.
            val endLabel = if (connecting) "取消" else "挂断"
            c.startReplaceGroup(1677653638)
            // Theme colours are read inside their own replace group. The red-style danger colour
            // and white then feed the round hang-up button.
            val colors = c.consume(LocalImColors) as ImColors
            c.endReplaceGroup()
            val danger = colors.danger
            val white = Color.White
            c.startReplaceGroup(5004770)
            val changedHangUp = c.changedInstance(manager)
            var hangUp = c.rememberedValue()
            if (changedHangUp || hangUp == empty) {
                hangUp = CallManagerLambda0(manager, 5)
                c.updateRememberedValue(hangUp)
            }
            val onHangUp = hangUp as Function0<Unit>
            c.endReplaceGroup()
            (::RoundButton as (Int, String, Color, Color, () -> Unit, Composer, Int) -> Unit)(
                R.drawable.ic_call_end,
                endLabel,
                danger,
                white,
                onHangUp,
                c,
                3072,
            )
            c.startReplaceGroup(5004770)
            val changedSpeaker = c.changedInstance(manager)
            var toggleSpeaker = c.rememberedValue()
            if (changedSpeaker || toggleSpeaker == empty) {
                toggleSpeaker = CallManagerLambda0(manager, 6)
                c.updateRememberedValue(toggleSpeaker)
            }
            val onSpeaker = toggleSpeaker as Function0<Unit>
            c.endReplaceGroup()
            // Only the speaker button reflects state.speaker as its active flag. Unlike the mute
            // button, its label never changes.
            (@androidx.compose.runtime.Composable { ToggleButton(R.drawable.ic_volume_up,
                "免提",
                state.speaker,
                true,
                onSpeaker) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 48)
        }
    }

    private fun TileAvatar(scope: BoxWithConstraintsScopeImpl, c: ComposerImpl, changed: Int) {
        var dirty = changed
        // When the scope's bits are unset, the scope is checked directly: 4 means it changed, 2
        // means it did not. For example, changed 16 with an unchanged scope gives 18, and 18
        // masked with 0x13 equals 18, so the body skips. A changed scope gives 20, which masks to
        // 16 and reruns.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (c.changed(scope)) 4 else 2)
        }
        if ((dirty and 0x13) == 18 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val participant = calls as CallParticipant
            val size: Float
            val avatarChanged: Int
            val avatarDefaults: Int
            val userId: Long
            val corner: Dp?
            val url: String?
            if (connecting) {
                // Each branch opens a different replace group. The single c.endReplaceGroup() after the
                // Avatar call closes whichever one was opened.
                c.startReplaceGroup(-2075219328)
                size = 96f
                avatarChanged = 384
                avatarDefaults = 504
                url = ui as String?
                userId = participant.userId
                corner = null
            } else {
                c.startReplaceGroup(-2075218165)
                // Fill the tile with the avatar, sized to its shorter side.
                val maxWidth = scope.maxWidth
                val shorterSide = minOf(maxWidth, scope.maxHeight)
                corner = TILE_RADIUS
                avatarChanged = 100663296
                avatarDefaults = 248
                url = ui as String?
                userId = participant.userId
                size = shorterSide.value
            }
            (@androidx.compose.runtime.Composable { Avatar(url ?: "",
                userId,
                size.dp,
                false,
                false,
                Modifier,
                false,
                null,
                corner) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, avatarChanged)
            c.endReplaceGroup()
        }
    }

    private fun ImagePlaceholder(scope: BoxWithConstraintsScopeImpl, c: ComposerImpl, changed: Int) {
        var dirty = changed
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (c.changed(scope)) 4 else 2)
        }
        if ((dirty and 0x13) == 18 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val caption = ui as String?
            // The caption is shown only when the box is large enough to hold it.
            val showCaption = if (caption != null) {
                // With a caption, the text needs at least 72 by 56. Without one, the fallback text
                // appears only when connecting is true and the box is at least 120 by 80. For
                // example, a 100 by 100 box with no caption hides the text even while connecting.
                scope.maxWidth >= 72.dp &&
                    scope.maxHeight >= 56.dp
            } else {
                connecting &&
                    scope.maxWidth >= 120.dp &&
                    scope.maxHeight >= 80.dp
            }
            val horizontal = Alignment.Companion.CenterHorizontally
            val vertical = Arrangement.Center
            val companion = Modifier.Companion
            val policy = ColumnMeasurePolicy(vertical, horizontal)
            val compoundKeyHash = c.compoundKeyHash
            val locals = c.currentCompositionLocalScope()
            val modifier = c.materialize(companion)
            val constructor = ComposeUiNode.Companion.Constructor
            // This builds a Column layout node by hand. A new node is created while inserting, and
            // the existing one is reused on recomposition. Its measure policy, composition locals
            // and modifier are then written into it.
            c.startReusableNode()
            if (c.inserting) {
                c.createNode(constructor)
            } else {
                c.useNode()
            }
            Updater<ComposeUiNode>(c).set(policy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater<ComposeUiNode>(c).set(locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The composite key hash is written only on insertion or when the stored value
            // differs, which avoids redundant writes on recomposition.
            if (c.inserting || c.rememberedValue() != compoundKeyHash) {
                c.updateRememberedValue(compoundKeyHash)
                c.apply(compoundKeyHash, setKeyHash)
            }
            Updater<ComposeUiNode>(c).set(modifier, ComposeUiNode.Companion.SetModifier)
            val colors = calls as ImColors
            // The image icon is always drawn at size 24 in the muted text4 colour. Only the
            // caption below it is conditional.
            (@androidx.compose.runtime.Composable { ImIcon(R.drawable.ic_image, colors.text4, 24.dp, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 384)
            c.startReplaceGroup(-1125411263)
            if (showCaption) {
                (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.height(6.dp), c, 0)
                // The caption falls back to the fixed retry message, which is reachable only when
                // caption is null and connecting is true.
                val text = caption ?: "加载失败，点击重试"
                hubText(text, Modifier, colors.text4, ImType.meta, c)
            }
            c.endReplaceGroup()
            // endNode() closes the layout node started by startReusableNode, after the inner
            // replace group has been closed.
            c.endNode()
        }
    }

    private fun GroupsEntry(scope: LazyItemScopeImpl, c: ComposerImpl, changed: Int) {
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val entryRow: @Composable (Int, Color, String, Badge, Boolean, () -> Unit) -> Unit = ::EntryRow
            (entryRow as (Int, Color, String, Badge, Boolean, () -> Unit, Composer, Int) -> Unit)(
                R.drawable.ic_groups,
                Color(EntryTileColors.Groups.toULong()),
                "我的群组",
                Badge.None,
                !(ui as List<*>).isEmpty() || !connecting,
                calls as Function0<Unit>,
                c,
                3504,
            )
        }
    }

    private fun MemberSection(scope: ColumnScopeInstance, c: ComposerImpl, changed: Int) {
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val form = ui as MutableState<*>
            // Each row shows 请输入 when its field is empty. The form is read from the MutableState
            // on every pass, so edits to it recompose these rows.
            val nameText = (form.value as MemberForm).name.ifEmpty { "请输入" }
            c.startReplaceGroup(5004770)
            var editName = c.rememberedValue()
            val empty = Composer.Companion.Empty
            val editor = calls as MutableState<Any?>
            // These callbacks are created once, on first composition, and then reused. Unlike the
            // call controls, they are not keyed on editor, so a new editor state passed in later
            // would not replace them.
            if (editName == empty) {
                editName = OrgTreeScreenLambda9(editor, 13)
                c.updateRememberedValue(editName)
            }
            val onName = editName as Function0<Unit>
            c.endReplaceGroup()
            (@androidx.compose.runtime.Composable { MenuRow(null, "姓名", nameText, true, false, onName) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 199734)
            val phoneText = (form.value as MemberForm).phone.ifEmpty { "请输入" }
            c.startReplaceGroup(5004770)
            var editPhone = c.rememberedValue()
            if (editPhone == empty) {
                editPhone = OrgTreeScreenLambda9(editor, 14)
                c.updateRememberedValue(editPhone)
            }
            val onPhone = editPhone as Function0<Unit>
            c.endReplaceGroup()
            // The phone row's fourth argument comes from connecting, while the name row always
            // passes true.
            (@androidx.compose.runtime.Composable { MenuRow(null, "手机号", phoneText, connecting, false, onPhone) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 196662)
            if (connecting) {
                // The password row appears only when connecting is true. It shows whether a
                // password is set, not the password itself.
                val passwordText = if ((form.value as MemberForm).password.isEmpty()) "选填" else "已设置"
                c.startReplaceGroup(5004770)
                var editPassword = c.rememberedValue()
                if (editPassword == empty) {
                    editPassword = OrgTreeScreenLambda9(editor, 15)
                    c.updateRememberedValue(editPassword)
                }
                val onPassword = editPassword as Function0<Unit>
                c.endReplaceGroup()
                (@androidx.compose.runtime.Composable { MenuRow(null, "初始密码", passwordText, false, false, onPassword) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 199734)
            }
        }
    }

    private fun DepartmentSection(scope: ColumnScopeInstance, c: ComposerImpl, changed: Int) {
        if ((changed and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            c.startReplaceGroup(-1633490746)
            val enabled = connecting
            val changedEnabled = c.changed(enabled)
            val onPick = calls as Function0<Unit>
            // The click wrapper is rebuilt when either the enabled flag or the onPick handler
            // changes. The bitwise or makes sure both changed checks run, so the composer records
            // both values.
            val invalid = changedEnabled or c.changed(onPick)
            var remembered = c.rememberedValue()
            if (invalid || remembered == Composer.Companion.Empty) {
                remembered = ConditionalCall(enabled, onPick, 1)
                c.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            c.endReplaceGroup()
            // The department value is passed as-is and may be null.
            (@androidx.compose.runtime.Composable { MenuRow(null, "部门", ui as String?, false, false, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(c, 3126)
        }
    }
}
