/*
 * Renders one of three composable bodies chosen by variant, and all three follow the same Compose
 * pattern. Each first checks the changed flags and skips when nothing changed; otherwise it
 * remembers callbacks keyed on their inputs and then emits content. The field openManage holds a
 * different kind of value per variant: a (Long) -> Unit handler, an AppAnnouncementBoard or a
 * GroupMember, and each branch casts it back. userId is passed along as a key or argument in
 * variants 0 and 1, but in the last variant it is compared with a mute deadline.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package im.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Updater
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTag
import im.app.ui.components.LocalAvatarNavigator
import im.app.ui.components.MenuRow
import kotlinx.coroutines.CoroutineScope
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.announce.AnnouncementPopupContent
import im.core.model.GroupMember

/**
 * Composable content picked by [variant]: 0 is the "manage" menu row of a section, 1 the
 * announcement layer content, anything else the tags shown in a member's person row.
 */
internal class ProfileScreenKtProfileScreen6334(
    public val openManage: Any?,
    public val userId: Long,
    public val variant: Int,
) : Function3<Any?, Any?, Any?, Unit> {

    /**
     * Builds the variant 1 form, storing board in openManage, where that branch casts it back to
     * AppAnnouncementBoard.
     */
    public constructor(userId: Long, board: AppAnnouncementBoard) : this(board, userId, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        receiver: Any?,
        composerArg: Any?,
        changedArg: Any?
    ) {
        when (variant) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                // Skips only when the flags say the input is unchanged and the composer allows
                // skipping. For example, changed 16 gives 16 and may skip, while 17 gives 17 and
                // always recomposes.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.startReplaceGroup(-1633490746)
                    val onManage = openManage as (Long) -> Unit
                    // The click lambda is rebuilt only when onManage or userId changes or nothing
                    // is stored yet, so later recompositions hand MenuRow the same instance.
                    val invalid = composer.changed(onManage) or composer.changed(userId)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { onManage(userId) }
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    composer.endReplaceGroup()
                    (@androidx.compose.runtime.Composable { MenuRow(null, "\u7ba1\u7406\u6b64\u4eba", null, false, false, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 3126)
                }
            }
            1 -> {
                val close = receiver as () -> Unit
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                // When the flags do not yet say whether close changed, the composer is asked,
                // adding 4 if the instance changed and 2 if not. For example, changed 16 with the
                // same close gives 18, and 18 and 0x13 is 18, so it may skip; a new close gives
                // 20, which masks to 16, so it recomposes.
                val dirty = if ((changed and 6) == 0) {
                    changed or (if (composer.changedInstance(close)) 4 else 2)
                } else {
                    changed
                }
                if ((dirty and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.startReplaceGroup(-1633490746)
                    val board = openManage as AppAnnouncementBoard
                    // The effect is rebuilt only when the board instance or userId changes, or on
                    // first composition.
                    val invalid = composer.changedInstance(board) or composer.changed(userId)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        val read: suspend CoroutineScope.() -> Unit = { board.read(userId) }
                        remembered = read
                        composer.updateRememberedValue(remembered)
                    }
                    val effect = remembered as Function2<*, *, *>
                    composer.endReplaceGroup()
                    // The effect is started with userId as its key, tying it to the user being
                    // shown.
                    val launched: @androidx.compose.runtime.Composable (Any?, suspend CoroutineScope.() -> Unit) -> Unit = ::LaunchedEffect
                    (launched as (Any?, Any?, Composer, Int) -> Unit)(userId, effect, composer, 0)
                    // Providing null for LocalAvatarNavigator means the person row built inside,
                    // from board, close and userId, sees no avatar navigator.
                    val provide: @androidx.compose.runtime.Composable (androidx.compose.runtime.ProvidedValue<*>, @androidx.compose.runtime.Composable () -> Unit) -> Unit = ::CompositionLocalProvider
                    (provide as (Any?, Any?, Composer, Int) -> Unit)(
                        LocalAvatarNavigator provides null,
                        @androidx.compose.runtime.Composable {
                            // The opened announcement of the board, shown as its card; its button closes it.
                            board.items?.firstOrNull { it.announcementId == userId }?.let { a ->
                                val time = androidx.compose.runtime.remember { im.core.presentation.TimeFormatter(java.time.ZoneId.systemDefault()) }
                                val busy = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
                                AnnouncementPopupContent(im.app.ui.theme.LocalImColors.current, a, close, { board.webUrl = it }, false, time, null, busy)
                            }
                        },
                        composer,
                        56
                    )
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Lays out a row whose children are spaced 6.dp apart and aligned to the top,
                    // emitting the layout node by hand.
                    val arrangement = Arrangement.spacedBy(6.dp)
                    val policy = RowMeasurePolicy(arrangement, Alignment.Top)
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val modifier = composer.materialize(Modifier)
                    val factory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    // A node is created only on first insertion; on recomposition the existing
                    // node is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The composite key hash is written only on insertion or when it differs from
                    // the stored value, which avoids a redundant update.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier, ComposeUiNode.SetModifier)
                    composer.startReplaceGroup(51753457)
                    val member = openManage as GroupMember
                    // In this variant userId carries the time the mute is checked against.
                    if (member.mutedUntil > userId) {
                        // The mute tag appears only when mutedUntil is strictly greater than
                        // userId; for example, mutedUntil 100 against 100 shows no tag.
                        (@androidx.compose.runtime.Composable { ImTag("\u7981\u8a00\u4e2d", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
                    }
                    composer.endReplaceGroup()
                    // Roles 2 and 3 each add one label tag, and each branch has its own group key
                    // so that a role change swaps that group. Any other role emits an empty group.
                    when (member.role) {
                        2 -> {
                            composer.startReplaceGroup(51759997)
                            (@androidx.compose.runtime.Composable { ImTag("\u7ba1\u7406\u5458", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
                            composer.endReplaceGroup()
                        }
                        3 -> {
                            composer.startReplaceGroup(51757756)
                            (@androidx.compose.runtime.Composable { ImTag("\u7fa4\u4e3b", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
                            composer.endReplaceGroup()
                        }
                        else -> {
                            composer.startReplaceGroup(1604601201)
                            composer.endReplaceGroup()
                        }
                    }
                    // Closes the row node opened by startReusableNode, after all its tags.
                    composer.endNode()
                }
            }
        }
    }
}
