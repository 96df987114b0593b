@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Stores the arguments of either a message menu popup or a pick list in one set of untyped fields,
 * then re-invokes the matching composable when the composer calls it. Each public constructor
 * fixes classId and maps its parameters onto the shared fields in a set order. invoke casts every
 * field back using the same mapping, so a constructor and its branch must always be edited
 * together, or a cast fails at runtime.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer
import im.app.ui.container.PickItem
import im.app.ui.container.PickList
import im.core.presentation.MenuItem
import java.util.AbstractList

/**
 * 重组用的 lambda：
 *  - classId=0：重新调用 `MessageMenuPopup(...)`；
 *  - 其它：重新调用 `PickList(...)`。
 */
internal class MessageMenuOrPickList private constructor(
    private val classId: Int,
    private val actions: Any?,
    private val titleRes: Boolean,
    private val quickReactions: Any?,
    private val onPickReaction: Any?,
    private val selected: Any?,
    private val onMenuAction: Any?,
    private val onDismiss: Int,
) : Function2<ComposerImpl, Int, Unit> {

    // classId=1：PickList 的全部参数
    constructor(
        items: AbstractList<*>,
        text: String,
        label: String,
        onSelect: Function1<*, *>,
        enabled: Boolean,
        onChange: Function1<*, *>,
        changed: Int,
    ) : this(1, items, enabled, text, label, onSelect, onChange, changed)

    // classId=0：MessageMenuPopup 的全部参数
    constructor(
        actions: List<*>,
        expanded: Boolean,
        onDismissRequest: Function0<*>,
        selected: Set<*>,
        onMenuAction: Function1<*, *>,
        onPick: Function1<*, *>,
        changed: Int,
        defaults: Int,
    ) : this(0, actions, expanded, onDismissRequest, selected, onMenuAction, onPick, defaults)

    /**
     * For PickList, the field names do not describe the contents: actions holds items,
     * quickReactions holds text, onPickReaction holds label, selected holds onSelect, titleRes
     * holds enabled, onMenuAction holds onChange and onDismiss holds the changed bits. Those bits
     * are ORed with 1 before updating, so 4 becomes 5.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: ComposerImpl, p2: Int) {
        when (classId) {
            // For the popup, titleRes carries expanded, quickReactions the dismiss callback and
            // onPickReaction the selected set. onDismiss carries the defaults value, not the
            // changed value, which this constructor drops. The changed flags come from the
            // constant 385.
            0 -> (@androidx.compose.runtime.Composable { MessageMenuPopup(actions as List<MenuItem>,
                titleRes,
                quickReactions as () -> Unit,
                onPickReaction as Set<String>,
                selected as (String) -> Unit,
                onMenuAction as (MenuItem) -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, updateChangedFlags(385))

            else -> (::PickList as (List<PickItem>, String, String, (Long) -> Unit, Boolean, (Long) -> Boolean, Composer, Int) -> Unit)(
                actions as List<PickItem>,
                quickReactions as String,
                onPickReaction as String,
                selected as (Long) -> Unit,
                titleRes,
                onMenuAction as (Long) -> Boolean,
                p1,
                updateChangedFlags(onDismiss.toInt() or 1),
            )
        }
    }
}
