/*
 * Compares by classId: 0 sorts messages by ascending msgSeq, and any other id sorts release
 * entries by descending versionCode, because the operands are swapped.
 */
package im.core.presentation

import im.core.model.Message

class ReportsAccusedOfSortedBy(private val classId: Int) : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int = when (classId) {
        0 -> compareValues((first as Message).msgSeq, (second as Message).msgSeq)
        else -> compareValues(
            (second as ReleaseEntry).versionCode,
            (first as ReleaseEntry).versionCode
        )
    }
}
