/*
 * Adapts a callback to a one-argument function: mode 0 reports offset plus an incoming Long, and
 * other modes report an OrgSelection's first department id.
 */
package im.core.sync

import im.core.presentation.OrgSelection

class MultipartUploadsLambda(
    val classId: Int,
    val offset: Long,
    val callback: (Long) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                val delta = value as Long
                callback(offset + delta)
            }
            else -> {
                val selection = value as OrgSelection
                // An empty selection returns without calling back, and an id equal to offset is
                // skipped below.
                val deptId = selection.depts.firstOrNull()?.deptId ?: return
                if (deptId != offset) callback(deptId)
            }
        }
    }
}
