@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Keeps the arguments of one of three row composables in shared fields and replays that composable
 * when the composer calls it. Each secondary constructor fixes classId and the order of the
 * fields, and invoke reverses that order with casts, so the two must change together.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import im.app.ui.contacts.EntryRow
import im.app.ui.org.MemberRow
import im.core.model.User
import im.core.presentation.Badge

/**
 * 重组用的 lambda：
 *  - classId=0：重新调用 `AvatarSlot(...)`；
 *  - classId=1：重新调用 `EntryRow_8V94_ZQ(...)`；
 *  - 其它：重新调用 `MemberRow(...)`。
 */
internal class AvatarEntryMemberRow private constructor(
    private val classId: Int,
    private val text: String,
    private val number: Long,
    private val fn: Function0<Any>,
    private val other: Any?,
    private val flag: Boolean,
    private val index: Int,
    private val extra: Int,
) : Function2<ComposerImpl, Int, Unit> {

    // classId=0：AvatarSlot 的全部参数
    constructor(
        text: String,
        number: Long,
        onClick: Function0<Any>,
        onLongClick: Function0<Any>,
        flag: Boolean,
        changed: Int,
        defaults: Int,
    ) : this(0, text, number, onClick, onLongClick, flag, changed, defaults)

    // classId=1：EntryRow_8V94_ZQ 的全部参数
    constructor(index: Int, number: Long, text: String, badge: Badge, flag: Boolean, fn: Function0<Any>, changed: Int) :
        this(1, text, number, fn, badge, flag, index, changed)

    // classId=2：MemberRow 的全部参数
    constructor(user: User, index: Int, flag: Boolean, text: String, number: Long, fn: Function0<Any>, changed: Int) :
        this(2, text, number, fn, user as Any?, flag, index, changed)

    /**
     * The field other holds a second callback, a Badge or a User, depending on classId. It must
     * match the cast in its branch.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // For AvatarSlot, index stores the changed bits and extra stores the defaults. So
            // changed 6 is passed as updateChangedFlags(7); every argument is passed as stored.
            0 -> (@androidx.compose.runtime.Composable { AvatarSlot(text, number, fn as () -> Unit, other as (() -> Unit)?, flag) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(index or 1))
            // For the entry row and the member row, index is a real argument and extra stores the
            // changed bits, which are ORed with 1 before updating.
            1 -> {
                val row: @Composable (Int, Color, String, Badge, Boolean, () -> Unit) -> Unit = ::EntryRow
                (row as (Int, Color, String, Badge, Boolean, () -> Unit, Composer, Int) -> Unit)(index, Color(number.toULong()), text, other as Badge, flag, fn as () -> Unit, composer, updateChangedFlags(extra or 1))
            }
            else -> (::MemberRow as (User, Int, Boolean, String, Long, () -> Unit, Composer, Int) -> Unit)(other as User, index, flag, text, number, fn as () -> Unit, composer, updateChangedFlags(extra or 1))
        }
    }
}
