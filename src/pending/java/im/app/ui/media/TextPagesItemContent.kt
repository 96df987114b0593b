/*
 * Renders one row of a lazy list or grid for several screens through a single four-argument
 * function object. classId picks the branch, items holds the row data, and style carries whatever
 * that branch needs: a TextStyle, a List, an insert callback, a DriveNav or a MutableState of
 * picked ids. The caller passes the item scope, the row index, the composer and a changed-flags
 * number. Every branch folds scope and index change checks into those flags and skips the row when
 * the flags allow it. Otherwise it opens a replace group, draws the row and closes the group.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import coil3.util.AppBlock
import com.jk.im.R
import im.app.migrate.MigrateController
import im.app.ui.chat.EmojiCell
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.drive.DriveNav
import im.app.ui.drive.EntryRow
import im.app.ui.drive.TransferRow
import im.app.ui.migrate.CheckRow
import im.core.model.DriveTransfer
import im.core.presentation.AssistantAppsUi
import im.core.presentation.DriveUi
import im.core.protocol.DriveSpace
import kotlin.jvm.internal.Lambda

// 列表项内容，按 classId 分派：文字 / 应用块 / 表情 / 云盘空间 / 云盘传输 / 迁移会话
@Suppress("UNCHECKED_CAST")
internal class TextPagesItemContent(
    private val items: List<Any>,
    private val style: Any,
    private val classId: Int
) : Lambda<Any?>(4), Function4<Any?, Any?, Any?, Any?, Any?> {

    /**
     * Every branch returns Unit. Any classId other than 0 to 4 falls to the migration branch. A
     * wrong argument type throws ClassCastException at the casts, and an index outside items
     * throws from the list lookup.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        return when (classId) {
            0 -> { val scope = p1 as LazyItemScopeImpl; val idx = p2 as Number      // 文字
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                // When the 6 bits of changed are clear, the caller has given no answer for scope,
                // so the composer compares it itself and adds 4 for changed or 2 for same;
                // otherwise the caller's bits are kept as they are.
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                // The index is handled the same way under the 48 bits, adding 32 or 16. For
                // example, changed = 0 with an unchanged scope and index gives 2 or 16 = 18.
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                // The body is skipped only when the masked flags equal exactly 146 and the
                // composer is skipping. The 18 from the example masks to 18 and is redrawn, while
                // changed = 128 with both unchanged gives 146 and can be skipped.
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Each item must be a String, and all text styling comes from style, which
                    // must be a TextStyle.
                    val cmd = items[idx.toInt()] as String
                    run {
                        val it = composer
                        it.startReplaceGroup(-27520223)
                        Text(
                            text = cmd,
                            modifier = Modifier,
                            color = androidx.compose.ui.graphics.Color.Unspecified,
                            fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
                            fontStyle = null,
                            fontWeight = null,
                            fontFamily = null,
                            letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified,
                            textDecoration = null,
                            textAlign = null,
                            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
                            softWrap = true,
                            maxLines = Int.MAX_VALUE,
                            minLines = 1,
                            onTextLayout = null,
                            style = style as TextStyle,
                            composer = it,
                            changed = 0,
                            changed1 = 65534
                        )
                        // Closes the replace group opened above; every startReplaceGroup must be
                        // matched by an end before the branch returns, or the composer's group
                        // structure would be unbalanced.
                        it.end(false)
                    }
                }
                Unit
            }
            1 -> { val scope = p1 as LazyItemScopeImpl; val idx = p2 as Number      // 应用块
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val i = idx.toInt()
                    // Items in this branch must be AssistantAppsUi.Block values.
                    val b = items[i] as AssistantAppsUi.Block
                    run {
                        val it = composer
                        it.startReplaceGroup(-1256717412)
                        // Here style must be a List. A block gets 24 dp of bottom padding when i
                        // equals that list's last index (for example, index 2 of a three-element
                        // list) and 16 dp otherwise.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(1.0f)
                                .padding(horizontal = PAGE_GUTTER),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            it.startReplaceGroup(-769711510)
                            // A divider goes above every block except the first, so there is no
                            // leading line. It sits in its own replace group so it can appear or
                            // disappear as i changes.
                            if (i > 0) RowDivider(0, it)
                            it.end(false)
                            // 最后一项底部留白加大
                            AppBlock(
                                block = b,
                                modifier = Modifier.padding(top = 16.dp, bottom = if (i == (style as List<*>).lastIndex) 24.dp else 16.dp),
                                composer = it,
                                changed = 0
                            )
                        }
                        it.end(false)
                    }
                }
                Unit
            }
            2 -> { val scope = p1 as LazyGridItemScopeImpl; val idx = p2 as Number; // 表情
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Here items must be an actual ArrayList of Strings, not just any List, or the
                    // cast fails.
                    val e = (items as ArrayList<String>)[idx.toInt()]
                    run {
                        val it = composer
                        it.startReplaceGroup(480815327)
                        // style must be a (String) -> Unit, and it is handed to EmojiCell
                        // unchanged as its insert callback.
                        EmojiCell(
                            e = e,
                            insert = style as (String) -> Unit,
                            composer = it,
                            changed = 0
                        )
                        it.end(false)
                    }
                }
                Unit
            }
            3 -> { val scope = p1 as LazyItemScopeImpl; val idx = p2 as Number; // 云盘空间：点击进入
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val s = items[idx.toInt()] as DriveSpace
                    run {
                        val it = composer
                        it.startReplaceGroup(1787589266)
                        // The title comes from DriveUi.spaceName, using both the space kind and
                        // its name.
                        val name = DriveUi.spaceName(s.kind, s.name)
                        // A space with status 3 shows a fixed label instead of the role name from
                        // DriveUi.roleName.
                        val sub = if (s.status == 3) "\u5df2\u89e3\u6563\uff0c\u53ea\u8bfb" else DriveUi.roleName(s.role)
                        it.startReplaceGroup(-1633490746)
                        val nav = style as DriveNav
                        // The click lambda is stored in the composer. It is rebuilt only when nav
                        // changes, the space instance differs, or nothing has been stored yet
                        // (Composer.Empty), so other recompositions reuse the same callback.
                        val invalid = it.changed(nav) or it.changedInstance(s)
                        var onClick = it.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            // Kinds 0 and 1 open the space by id and name, kind 2 opens it as a
                            // department, and any other kind calls openApp with no arguments.
                            onClick = {
                                when (s.kind) {
                                    0, 1 -> nav.openSpace(s.id, s.name)
                                    2 -> nav.openDept(s.id, s.name)
                                    else -> nav.openApp()
                                }
                            }
                            it.updateRememberedValue(onClick)
                        }
                        it.end(false)
                        EntryRow(
                            icRes = R.drawable.ic_folder,
                            name = name,
                            sub = sub,
                            composer = it,
                            changed = 0,
                            onClick = onClick as () -> Unit
                        )
                        it.end(false)
                    }
                }
                Unit
            }
            4 -> { val scope = p1 as LazyItemScopeImpl; val idx = p2 as Number; // 云盘传输
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Here items must be an ArrayList of DriveTransfer.
                    val t = (items as ArrayList<DriveTransfer>)[idx.toInt()]
                    run {
                        val it = composer
                        it.startReplaceGroup(-794182186)
                        val size = t.size
                        it.startReplaceGroup(-1633490746)
                        val changedT = it.changed(t)
                        val nav = style as DriveNav
                        // The show callback is cached the same way as the space row's click, keyed
                        // on the transfer and on nav.
                        val invalid = changedT or it.changed(nav)
                        var onShow = it.rememberedValue()
                        if (invalid || onShow === Composer.Empty) {
                            // Only transfers whose state is "done" or "running" open the viewer; a
                            // tap in any other state does nothing.
                            onShow = {
                                if (t.state == "done" || t.state == "running") nav.openViewer(t)
                            }
                            it.updateRememberedValue(onShow)
                        }
                        it.end(false)
                        TransferRow(t, size, null, onShow as () -> Unit, it, 384)
                        it.end(false)
                    }
                }
                Unit
            }
            else -> { val scope = p1 as LazyItemScopeImpl; val idx = p2 as Number   // 迁移：勾选可迁聊天
                val composer = p3 as ComposerImpl; val changed = p4 as Number
                val realChanged = if ((changed.toInt() and 6) == 0) {
                    changed.toInt() or (if (composer.changed(scope)) 4 else 2)
                } else changed.toInt()
                val realChanged2 = if ((changed.toInt() and 48) == 0) {
                    realChanged or (if (composer.changed(idx.toInt())) 32 else 16)
                } else realChanged
                if ((realChanged2 and 147) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // items must hold MigrateController.ConvOption values, and style must be a
                    // MutableState holding the set of picked cids.
                    val c = items[idx.toInt()] as MigrateController.ConvOption
                    run {
                        val it = composer
                        it.startReplaceGroup(1612172476)
                        val title = c.title
                        val state = style as MutableState<Set<String>>
                        // Reading state.value during composition makes this row recompose whenever
                        // the picked set is replaced.
                        val picked = state.value.contains(c.cid)
                        it.startReplaceGroup(-1633490746)
                        // The click lambda is keyed only on the option. It reads state.value when
                        // clicked, so it needs no rebuilding as the set changes.
                        val invalid = it.changed(c)
                        var onClick = it.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = {
                                val current = state.value
                                state.value = if (current.contains(c.cid)) {
                                    current.minus(c.cid)
                                } else current.plus(c.cid)
                            }
                            it.updateRememberedValue(onClick)
                        }
                        it.end(false)
                        CheckRow(
                            title = title,
                            checked = picked,
                            zh = true,
                            onClick = onClick as () -> Unit,
                            composer = it,
                            changed = 384
                        )
                        it.end(false)
                    }
                }
                Unit
            }
        }
    }
}
