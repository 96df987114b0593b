@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)
/*
 * Draws one of nine small composable pieces (menu rows, entry rows, a result row or an empty
 * state), each wired to the single captured handler openFindHistory whatever its label. Every
 * branch first checks the change flags and skips its group when the composer allows it; otherwise
 * it emits its content. Branches 1, 7 and 8 wrap the handler in a
 * ChatScreenKtExternalSyntheticLambda75 that is remembered in the composition, while the others
 * pass it straight through. Branch 5 needs a LazyItemScope as scope and builds a Box layout
 * node around the empty state by hand; the other branches ignore scope.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import com.jk.im.R
import im.app.ui.components.EmptyState
import im.app.ui.components.EntryTileColors
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.Glyph
import im.app.ui.components.MenuRow
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.RoundIconBadge
import im.app.ui.contacts.EntryRow
import im.app.ui.conversations.ResultRow
import im.app.ui.media.SystemEntryRow
import im.app.ui.theme.LocalImColors
import im.core.presentation.Badge

// Composable rows and items that only capture one click handler; classId picks the content.
class ChatInfoScreenKtFileHelperInfoLambda(
    val classId: Int,
    val openFindHistory: Function0<Unit>,
) : Function3<Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                // The group is skipped when the flags masked with 0x11 equal 16 and the composer
                // is skipping. Example: flags 16 give 16 and skip, while flags 17 give 17 and
                // redraw. Every branch except 5 uses the same test.
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    (@androidx.compose.runtime.Composable { MenuRow(null, "查找聊天记录", null, false, false, openFindHistory) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3126)
                }
                return Unit
            }
            1 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // The replace group and the changed check keep the wrapper across
                    // recompositions. It is rebuilt only when openFindHistory differs from last
                    // time or nothing is stored yet, so MenuRow receives a stable onClick
                    // instance.
                    impl.startReplaceGroup(5004770)
                    val function = openFindHistory
                    val functionChanged = impl.changed(function)
                    var remembered = impl.rememberedValue()
                    if (functionChanged || remembered == Composer.Empty) {
                        remembered = ChatScreenLambda75(5, function)
                        impl.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    // end(false) closes the replace group opened above. It must come before
                    // MenuRow so that the row is not emitted inside that group.
                    impl.end(false)
                    (@androidx.compose.runtime.Composable { MenuRow(R.drawable.ic_location_on, "选择位置", null, false, false, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3504)
                }
                return Unit
            }
            2 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    (@androidx.compose.runtime.Composable { MenuRow(null, "查找聊天记录", null, false, false, openFindHistory) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3126)
                }
                return Unit
            }
            3 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val icon: @Composable () -> Unit = { RoundIconBadge(glyph = Glyph.Chat, tint = LocalImColors.current.onAccent, bg = LocalImColors.current.accent) }
                    val row: @Composable () -> Unit = { EntryRow("文件传输助手", Badge.None, true, openFindHistory, icon) }
                    (row as (Composer, Int) -> Unit)(impl, 25014)
                }
                return Unit
            }
            4 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val row: @Composable () -> Unit = { EntryRow(R.drawable.ic_account_tree, Color(EntryTileColors.Org.toULong()), "组织架构", Badge.None, false, openFindHistory) }
                    (row as (Composer, Int) -> Unit)(impl, 28080)
                }
                return Unit
            }
            5 -> {
                val itemScope = scope as LazyItemScope
                val impl = composer as ComposerImpl
                var flags = (changed as Number).toInt()
                // When bits 1 and 2 are both clear, the scope's state is unknown and is checked
                // here: 4 is added if the scope changed, 2 if not.
                if ((flags and 6) == 0) {
                    flags = flags or (if (impl.changed(itemScope)) 4 else 2)
                }
                // Example: incoming 16 with an unchanged scope becomes 18, and 18 and 0x13 = 18,
                // so the group skips. A changed scope gives 20, and 20 and 0x13 = 16, so the box
                // is drawn.
                if ((flags and 0x13) == 18 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // Full-size box holding the empty state
                    val modifier = with(itemScope) { Modifier.fillParentMaxWidth().fillParentMaxHeight() }
                    // Top-start alignment without propagating min constraints; the policy comes
                    // from a cache when one is available.
                    val policy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compoundKeyHash = impl.compoundKeyHash
                    val localMap = impl.currentCompositionLocalScope()
                    val materialized = impl.materialize(modifier)
                    val constructor = ComposeUiNode.Constructor
                    // The node must be started, then created on first insert or reused afterwards,
                    // before any setter runs, because the setters below apply to the current node.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    Updater<ComposeUiNode>(impl).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(impl).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is stored and applied only on insert or when it differs from
                    // the remembered value. This avoids a redundant node update on every
                    // recomposition.
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        impl.updateRememberedValue(compoundKeyHash)
                        impl.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(impl).set(materialized, ComposeUiNode.SetModifier)
                    // The empty state is emitted as the node's child, so end(true) below closes
                    // the node group after it.
                    (@androidx.compose.runtime.Composable { EmptyState(R.drawable.ic_person_add, "还没有好友", null, "添加好友", openFindHistory, Modifier, null, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3120)
                    impl.end(true)
                }
                return Unit
            }
            6 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    val icon: @Composable () -> Unit = { FileHelperAvatar(PERSON_AVATAR) }
                    (@androidx.compose.runtime.Composable { ResultRow("文件传输助手", "", openFindHistory, null, icon) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 24630)
                }
                return Unit
            }
            7 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    impl.startReplaceGroup(5004770)
                    val function = openFindHistory
                    val functionChanged = impl.changed(function)
                    var remembered = impl.rememberedValue()
                    if (functionChanged || remembered == Composer.Empty) {
                        // This follows the same remembered-wrapper pattern as branch 1, with
                        // selector 14.
                        remembered = ChatScreenLambda75(14, function)
                        impl.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    impl.end(false)
                    (@androidx.compose.runtime.Composable { MenuRow(null, "投诉", null, false, false, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3126)
                }
                return Unit
            }
            8 -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    impl.startReplaceGroup(5004770)
                    val function = openFindHistory
                    val functionChanged = impl.changed(function)
                    var remembered = impl.rememberedValue()
                    if (functionChanged || remembered == Composer.Empty) {
                        // This follows the same remembered-wrapper pattern as branch 1, with
                        // selector 27.
                        remembered = ChatScreenLambda75(27, function)
                        impl.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    impl.end(false)
                    (@androidx.compose.runtime.Composable { MenuRow(R.drawable.ic_chat, "聊天记录迁移", null, false, false, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 3120)
                }
                return Unit
            }
            else -> {
                val impl = composer as ComposerImpl
                val flags = (changed as Number).toInt()
                if ((flags and 0x11) == 16 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // Any classId above 8 draws the system entry row.
                    (::SystemEntryRow as (() -> Unit, Composer, Int) -> Unit)(openFindHistory, impl, 0)
                }
                return Unit
            }
        }
    }
}
