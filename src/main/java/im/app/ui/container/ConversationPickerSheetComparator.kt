/*
 * Orders picker entries by a mode fixed at construction. Modes 0 and 1 compare users by
 * namePinyin, and any other value compares groups by name. A value of the other type throws a cast
 * exception.
 */
package im.app.ui.container

import im.core.model.User

class ConversationPickerSheetComparator(
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> compareValues((a as User).namePinyin, (b as User).namePinyin)
        1 -> compareValues((a as User).namePinyin, (b as User).namePinyin)
        else -> compareValues((a as PickItem.Group).name, (b as PickItem.Group).name)
    }
}
